/*
 * Serves a module's index page, with settings read lazily from the module's own section of the
 * project config. The page template is filled through a chain of key lookups. The route pairs
 * index.html with the code loader's route, for the user that withModUser supplies. Rendering tries
 * the module's template, then a shared wrapper template, then answers not found.
 */
package ambience.module

import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.gravity.{Gravity, GravityRequest, GravityRoute}
import com.elixirtech.webserver.{Avatar, I18N, WebReply}
import ambience.module.Module._
import ambience.module.UserDB._
import Gravity._
import monix.eval.Task

class WrapperModule(projectConfig: ProjectConfig
                     , webReply: WebReply
                     , moduleCls: ModuleClass) extends Module with LoggingHelper2 {

  import com.elixirtech.gravity.{GravityResponse => GR, GravitySystem => GS}
  import com.typesafe.config.Config

  // Last fallback of the lookup chain: logs the missing key and never matches
  private val notFound: PartialFunction[String, String] =
    new PartialFunction[String, String]() {
      def apply(s: String): String = ""

      // Every key that no earlier lookup claimed is logged here, then rejected.
      def isDefinedAt(s: String): Boolean = {
        log.error("Not Defined: " + s)
        false
      }
    }

  lazy val config: Config = projectConfig.pc().getConfig(s"modules.${moduleCls.id}")
  lazy val id: String = config.getString("id")
  lazy val name: String = config.getString("name")
  lazy val url = s"$id/index.html"

  // Resolves keys from this module's config section; unknown keys map to themselves
  lazy val clientConfig: PartialFunction[String, String] =
    new PartialFunction[String, String]() {
      import scala.util.Try

      // Missing or non-string keys echo back, so an absent "title" yields "title".
      def apply(key: String): String = Try(config.getString(key)).toOption.getOrElse(key)

      // Errors from hasPath count as undefined, so lookup passes the key on to I18N.
      def isDefinedAt(key: String): Boolean = Try(config.hasPath(key)).getOrElse(false)
    }

  lazy val avatar: Avatar = new Avatar(projectConfig)

  lazy val codeLoader = KernelCodeLoader.codeLoader

  def buildIndexHtml(user: User)(request: GravityRequest): Task[GR] = {
    val params = lookup(user, request)
    val language = I18N.getAcceptLanguage(request)

    // For example, id "sales" tries "sales/_index.html" before the shared wrapper template.
    webReply.buildHtml(s"$id/_index.html", language, params)
      .orElse(webReply.buildHtml("wrapper/_index.html", language, params))
      .map(s => Task.now(GR.html(s)))
      .getOrElse(NotFoundResponseT)
  }

  private def lookup(user: User, request: GravityRequest): PartialFunction[String, String] = {
    val acceptLanguage = I18N.getAcceptLanguage(request)
    // Order sets precedence: module config overrides translations, which override ElxParameters.
    clientConfig orElse
      I18N.lookup(acceptLanguage) orElse
      ElxParameters.lookup(projectConfig, user, avatar, codeLoader, acceptLanguage) orElse
      notFound
  }

  lazy val route: Handler =
    RouteHelper.withModUser(id)(user =>
      GS.fromRoutes(List(
        GravityRoute.path("index.html")(request => buildIndexHtml(user)(request))
        , codeLoader.route
      )))
}
