/*
 * The interceptor built from the settings, where TestSupport turns subscriptions off, is expected
 * to be disabled. One built from the default settings is enabled and answers 402.
 */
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
    val configured = SubscriptionInterceptor.instance
    assertInstanceOf(classOf[UnpaidSubscriptions], configured)
    assertFalse(configured.enabled)
    val shipped = new UnpaidSubscriptions(ConfigFactory.load())
    assertTrue(shipped.enabled)
    assertEquals(402, run(shipped(_ => Task.now(GravityResponse()))(request("/demo/index.html"))).status)
  }
}
