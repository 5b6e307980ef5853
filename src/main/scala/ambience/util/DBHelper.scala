/*
 * Sets up MongoDB collections; the call blocks the caller until the index request ends.
 */
package ambience.util

import java.util.concurrent.TimeUnit

import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.mongodb.RichMongoCollection
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.model.{IndexOptions, Indexes}

object DBHelper extends LoggingHelper2 {
  /**
   * A TTL index: MongoDB removes each document `seconds` after the date held in `field`.
   */
  def setExpireAtIndex(cltn: RichMongoCollection, field: String, seconds: Long): Unit = {
    // With seconds = 86400, a document goes one day after the date in field.
    val options = IndexOptions().expireAfter(seconds, TimeUnit.SECONDS)
    // Runs synchronously on the global scheduler, and a failure is logged rather than thrown, so
    // startup carries on without the index.
    Task.fromReactivePublisher(cltn.collection.createIndex(Indexes.ascending(field), options))
      .map(name => log.info(s"Index $name on ${cltn.collection.namespace}"))
      .onErrorHandle(ex => log.error(s"Cannot set index on $field: $ex"))
      .runSyncUnsafe()(Scheduler.global, implicitly)
  }
}
