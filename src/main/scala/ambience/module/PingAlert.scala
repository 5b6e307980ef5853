/*
 * Times one MongoDB ping and reports it. A ping within the threshold is logged at debug. A slower
 * ping, or one that fails or takes more than twice the threshold, is logged and sent as a
 * production Warning notification.
 */
package ambience
package module

import ambience.api.Notifications.SimpleMessage
import ambience.api.Notifications.Source
import ambience.api.Notifications.Warning
import ambience.notify.ProductionNotifications
import com.elixirtech.arch.Elixir
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.mongodb.MongoDB
import monix.execution.Scheduler
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.duration.MILLISECONDS

object PingAlert
  extends LoggingHelper2 {

  lazy val mongoDB = Elixir.get[MongoDB]

  val NotificationSource = Source("ping-alert")
  val Subject = "Ambience MongoDB Ping Alert"

  def run(ms: Long): Unit = {
    val doubleMs = FiniteDuration(ms * 2, MILLISECONDS)
    // Errors become Left, so a failure and a timeout reach the same match as a success. For
    // example, with ms=500 the ping is abandoned after 1000ms.
    mongoDB.ping().timed.timeout(doubleMs).map(Right(_)).onErrorRecover {
      case t: Throwable => Left(t)
    }.map {
      case Right((duration, result)) =>
        // Only the case between ms and 2*ms lands here as slow. For example, 700ms against 500ms
        // warns.
        if (duration.toMillis > ms) {
          val txt = s"MongoDB ping exceeded the warning threshold: ${duration.toMillis}ms > ${ms}ms"
          log.warn(txt)
          ProductionNotifications.send(Warning, NotificationSource, SimpleMessage(Subject, txt))
        } else {
          log.debug(s"MongoDB ping ${duration.toMillis}ms")
        }
      case Left(t) =>
        val txt = s"MongoDB ping exceeded twice the warning threshold of ${ms}ms: $t"
        log.error(txt)
        ProductionNotifications.send(Warning, NotificationSource, SimpleMessage(Subject, txt))
    }.runToFuture(Scheduler.global).recover {
      case t: Throwable => log.error(s"Future failure: $t: ", t)
    }(Scheduler.global)
  }
}
