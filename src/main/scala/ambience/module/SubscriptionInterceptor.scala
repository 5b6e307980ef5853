/*
 * Builds one SubscriptionInterceptor, named by the config key ambience.subscriptions.class, on
 * first use: the class is loaded, its single public constructor is called through reflection, and
 * each argument is fetched from Elixir by parameter type.
 */
package ambience.module

import com.elixirtech.arch.Elixir
import com.elixirtech.gravity.Gravity.Handler
import com.typesafe.config.Config

trait SubscriptionInterceptor {
  def apply(inner: Handler): Handler
  def enabled: Boolean
}

object SubscriptionInterceptor {
  lazy val clsName: String = Elixir.get[Config].getString("ambience.subscriptions.class")

  /**
   * If building throws, the lazy val stays unset and the next access tries again.
   */
  lazy val instance: SubscriptionInterceptor = {
    import ModuleConfigLoader.log

    val cls = Class.forName(clsName, true, Thread.currentThread.getContextClassLoader)
    log.info(s"Interceptor=$cls")

    val ctors = cls.getConstructors
    // Exactly one public constructor is required; zero also throws.
    if (ctors.length != 1) throw new RuntimeException(s"Class ${cls.getName} has multiple constructors")

    val paramTypes = ctors(0).getParameterTypes
    val ctor = cls.getConstructor(paramTypes:_*)
    // Each constructor parameter is looked up in Elixir by its class.
    val params = paramTypes.map(getParam(clsName))

    // Throws ClassCastException if the loaded class does not implement SubscriptionInterceptor.
    ctor.newInstance(params:_*).asInstanceOf[SubscriptionInterceptor]
  }

  private def getParam(clsName: String)(pt: Class[_ <: Object]): Object = Elixir.get(pt)
}
