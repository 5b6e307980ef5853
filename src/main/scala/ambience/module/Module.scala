package ambience.module

import com.elixirtech.gravity.Gravity.{Handler, Segment}

trait Module {
  def id: String
  def name: String
  /** Serves the requests under the module's id, with that segment removed. */
  def route: Handler
}

object Module {
  /** A module's key under the project's modules. */
  final case class ModuleClass(id: String)

  final case class ModuleError(id: String, ex: Throwable) {
    override def toString: String = s"Cannot load module $id: $ex"
  }

  final case class ExtraRoute(id: Segment, route: Handler)

  /** A module that serves further first segments besides its own id. */
  trait ExtraRouteSupplier extends Module {
    def extraRoutes: Seq[ExtraRoute]
  }
}

trait ModuleRegister {
  def errors: Seq[Module.ModuleError]
  def modules: Seq[Module]
  def routeMap: Map[Segment, Handler]
  def module(id: String): Option[Module]
}
