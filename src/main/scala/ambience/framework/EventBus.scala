/*
 * Every EventBus instance feeds one shared publish subject on the global scheduler, and
 * EventBus.events exposes that subject to subscribers.
 */
package ambience.framework

import monix.execution.Scheduler
import monix.reactive.Observable
import monix.reactive.subjects.ConcurrentSubject
import org.mongodb.scala.bson.collection.immutable.Document

class EventBus {
  def addEvent(eventType: String, doc: Document): Unit = EventBus.subject.onNext(EventBus.Event(eventType, doc))
}

object EventBus {
  final case class Event(eventType: String, doc: Document)

  /**
   * A publish subject replays nothing, so an event added before anyone subscribes is lost.
   */
  private val subject = ConcurrentSubject.publish[Event](Scheduler.global)

  /** Every event added from now on. */
  val events: Observable[Event] = subject
}
