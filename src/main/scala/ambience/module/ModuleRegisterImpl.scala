/*
 * Wraps already-loaded modules and load errors as a register. At construction it logs each module
 * in id order and each error with its stack trace, then builds routeMap by merging extra routes
 * with one route per module.
 */
package ambience
package module

import com.elixirtech.gravity.Gravity._
import Module._

import java.io._
import scala.util._

import com.elixirtech.arch.LoggingHelper2

class ModuleRegisterImpl(
  override val errors: Seq[ModuleError], override val modules: Seq[Module]
) extends ModuleRegister with LoggingHelper2 {

  val sortedModules = modules.sortBy(_.id)

  sortedModules.foreach { mod => log.info(s"Module loaded ok: ${mod.id} (${mod.name})") }

  // Each stack trace goes through an in-memory PrintStream so it can be logged as one UTF-8
  // string.
  errors.foreach { err =>
    log.error(err.toString)
    val baos = new ByteArrayOutputStream
    val ps = new PrintStream(baos)
    err.ex.printStackTrace(ps)
    log.error(baos.toString("UTF-8"))
  }

  override val routeMap: Map[Segment, Handler] = {
    // routes contributed by modules that supply additional routes
    val extras = sortedModules
      .collect { case ers: ExtraRouteSupplier => ers }
      .flatMap { ers => ers.extraRoutes }
      .map { route => route.id -> route.route }
      .toMap

    // The right side wins on a key clash, so a module's own route replaces an extra route with the
    // same segment.
    extras ++ sortedModules.flatMap(toPair).toMap
  }

  def toPair(m: Module): Option[(Segment, Handler)] = Try {
    Segment(m.id) -> m.route
  } match {
    case Success(value) => Some(value)
    // A module whose route throws is logged and left out instead of failing construction.
    case Failure(ex) =>
      log.error(s"Cannot load module: $ex", ex)
      None
  }

  override def module(id: String) = modules.find(_.id == id)
}
