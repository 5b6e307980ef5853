/*
 * On machines with two or fewer cores, sets the global execution context's min and max thread
 * properties to 4 when they are unset, then logs the core count and both values.
 */
package ambience
package module

import com.elixirtech.arch.LoggingHelper2

object SetupMinMaxThreads
  extends LoggingHelper2 {

  val MinThreadsProperty = "scala.concurrent.context.minThreads"
  val MaxThreadsProperty = "scala.concurrent.context.maxThreads"

  val LowCoreCount = 2
  val LowCoreMin = 4
  val LowCoreMax = 4

  def run(): Unit = {
    val cores = Runtime.getRuntime.availableProcessors
    log.info(s"Available cores: $cores")
    // On machines with few cores, raise the thread pool bounds unless already configured
    if (cores <= LowCoreCount) {
      // System.getProperty returns null for an unset property, so Option detects it; values given
      // earlier, such as with -D, are kept.
      if (Option(System.getProperty(MinThreadsProperty)).isEmpty) System.setProperty(MinThreadsProperty, LowCoreMin.toString)
      if (Option(System.getProperty(MaxThreadsProperty)).isEmpty) System.setProperty(MaxThreadsProperty, LowCoreMax.toString)
    }
    // Only properties that are set are logged; on larger machines with no settings, nothing
    // appears.
    Option(System.getProperty(MinThreadsProperty)).foreach(s => log.info(s"$MinThreadsProperty=$s"))
    Option(System.getProperty(MaxThreadsProperty)).foreach(s => log.info(s"$MaxThreadsProperty=$s"))
  }
}
