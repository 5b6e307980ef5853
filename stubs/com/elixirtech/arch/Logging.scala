// Stand-in for the maker's com.elixirtech.arch logging, over slf4j.
package com.elixirtech.arch

import org.slf4j.{Logger, LoggerFactory}

class NamedLogger(logger: Logger) {
  def info(msg: String): Unit = logger.info(msg)
  def warn(msg: String): Unit = logger.warn(msg)
  def debug(msg: String): Unit = logger.debug(msg)
  def error(msg: String): Unit = logger.error(msg)
  def error(msg: String, t: Throwable): Unit = logger.error(msg, t)
}

object NamedLogger {
  def apply(name: String): NamedLogger = new NamedLogger(LoggerFactory.getLogger(name))
}

trait LoggingHelper2 {
  lazy val log: NamedLogger = NamedLogger(getClass.getName.stripSuffix("$"))
}
