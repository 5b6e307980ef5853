package ambience.module

import ambience.subscriptions.UnpaidSubscriptions
import com.elixirtech.gravity.GravityResponse
import com.typesafe.config.ConfigFactory
import monix.eval.Task
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import TestSupport._

class SubscriptionTest {
  @Test def interceptorComesFromTheSettingsAndAnswersPaymentRequiredOnlyWhenEnabled(): Unit = {
    mongoDB
    val shipped = SubscriptionInterceptor.instance
    assertInstanceOf(classOf[UnpaidSubscriptions], shipped)
    assertFalse(shipped.enabled)
    val enabled = new UnpaidSubscriptions(ConfigFactory.parseString("ambience.subscriptions.enabled = true").withFallback(config))
    assertTrue(enabled.enabled)
    assertEquals(402, run(enabled(_ => Task.now(GravityResponse()))(request("/demo/index.html"))).status)
  }
}
