/*
 * Notification types: a named source, a warning level and a subject-and-text message.
 */
package ambience.api

object Notifications {
  final case class Source(name: String)

  sealed trait Level
  case object Warning extends Level

  sealed trait Message
  final case class SimpleMessage(subject: String, text: String) extends Message
}
