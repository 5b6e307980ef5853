package ambience.util

object ExceptionUtil {
  /**
   * The message of the throwable, or its class name when it has none.
   */
  def getMessage(throwable: Throwable): String =
    Option(throwable.getMessage).getOrElse(throwable.getClass.getName)
}
