// Stand-in for the maker's com.elixirtech.arch library: the registry of the program's parts.
package com.elixirtech.arch

import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

object Elixir {
  trait OnShutdown {
    def onShutdown(): Unit
  }

  private val registry = new ConcurrentHashMap[Class[_], AnyRef]()
  private val shutdowns = new CopyOnWriteArrayList[OnShutdown]()

  private lazy val hook: Unit =
    Runtime.getRuntime.addShutdownHook(new Thread(() => shutdowns.asScala.foreach(_.onShutdown())))

  def register[T <: AnyRef](value: T)(implicit ct: ClassTag[T]): T = {
    registry.put(ct.runtimeClass, value)
    value match {
      case s: OnShutdown => hook; shutdowns.add(s)
      case _ =>
    }
    value
  }

  def get[T](implicit ct: ClassTag[T]): T = get(ct.runtimeClass).asInstanceOf[T]

  def get(cls: Class[_]): AnyRef =
    Option(registry.get(cls)).getOrElse(throw new NoSuchElementException(s"Not registered: ${cls.getName}"))
}
