// Stand-in for the maker's com.elixirtech.arch.MinuteMinder: runs its callbacks once a minute.
package com.elixirtech.arch

import java.util.concurrent.CopyOnWriteArrayList

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import monix.execution.Scheduler

class MinuteMinder(scheduler: Scheduler = Scheduler.global) extends LoggingHelper2 {
  private val callbacks = new CopyOnWriteArrayList[() => Unit]()

  def add(callback: () => Unit): Unit = callbacks.add(callback)

  scheduler.scheduleAtFixedRate(1.minute, 1.minute) {
    callbacks.asScala.foreach { fn =>
      try fn() catch { case ex: Exception => log.error(s"MinuteMinder: $ex", ex) }
    }
  }
}
