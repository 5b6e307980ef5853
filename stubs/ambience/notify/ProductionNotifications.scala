// Stand-in for the production notification service (mail): each message goes to the log.
package ambience.notify

import ambience.api.Notifications.{Level, Message, Source}
import com.elixirtech.arch.LoggingHelper2

object ProductionNotifications extends LoggingHelper2 {
  def send(level: Level, source: Source, message: Message): Unit =
    log.warn(s"Notification $level from ${source.name}: $message")
}
