// Stand-in for the subscription (billing) service: while enabled, every request is answered as unpaid.
package ambience.subscriptions

import ambience.module.SubscriptionInterceptor
import com.elixirtech.gravity.Gravity._
import com.typesafe.config.Config
import monix.eval.Task

class UnpaidSubscriptions(config: Config) extends SubscriptionInterceptor {
  val enabled: Boolean = config.getBoolean("ambience.subscriptions.enabled")

  def apply(inner: Handler): Handler = _ => Task.now(textResponse(Status.PaymentRequired, "Payment Required"))
}
