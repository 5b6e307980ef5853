/*
 * Starts the product: main prepares threads, settings and the licence control, then serve
 * registers the shared services in Elixir and starts the HTTP server. Handlers fetch these
 * services from Elixir, so each registration has to happen before GravityServer.start. Each
 * request passes through access logging, cache control and, when it is enabled, the subscription
 * interceptor before it reaches the route table. Any failure becomes a logged 500.
 */
package ambience
package module

import java.io.File

import scala.concurrent.duration.MILLISECONDS

import ambience.api.ThemeAPI
import ambience.framework.EventBus
import com.elixirtech.arch.{Elixir, LoggingHelper2, MinuteMinder, Path}
import com.elixirtech.arch.info.RunMode
import com.elixirtech.codex.CodexDB
import com.elixirtech.codex.memory.InMemoryCodexDB
import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.{GravityRoute, GravityServer, GravitySystem}
import com.elixirtech.mongodb.MongoDB
import com.elixirtech.webserver.WebReply
import com.sun.net.httpserver.HttpServer
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler

object Main extends LoggingHelper2 {
  def main(args: Array[String]): Unit = {
    SetupMinMaxThreads.run()
    // The Config is registered in Elixir because KernelCodeLoader later reads the web folder
    // setting from it.
    val config = Elixir.register[Config](ConfigFactory.load())
    new SystemErrorLogging(false)
    StartupTests.run(config)
    val runMode = runModeOf(config)
    val codexDB = new InMemoryCodexDB
    Elixir.register[CodexDB](codexDB)
    // Ends the process without a valid signed licence.
    new DefaultModuleControl(runMode, new DefaultLicenceConfig(runMode, codexDB))
    serve(config, runMode, codexDB)
  }

  /**
   * Any mode other than "repertoire", a misspelt one included, runs as Ambience.
   */
  def runModeOf(config: Config): RunMode = config.getString("ambience.mode") match {
    case "repertoire" => new CodexRunMode
    case _            => new AmbienceRunMode
  }

  /**
   * Everything behind the licence check: the parts that the handlers fetch from Elixir, then the
   * HTTP server on the address and port of the settings.
   */
  def serve(config: Config, runMode: RunMode, codexDB: InMemoryCodexDB): HttpServer = {
    implicit val scheduler: Scheduler = Scheduler.global
    val mongoDB = Elixir.register(new MongoDB(config))
    Elixir.register(new InMemoryRunInfo(codexDB, runMode))
    // The stored maintenance flag is loaded before any request can be served; runSyncUnsafe blocks
    // on the implicit scheduler until it is read.
    MaintenanceMode.initEnabledT(codexDB).runSyncUnsafe()
    // Codex mode keeps users in the codex store, and every other mode keeps them in MongoDB.
    val userDB: UserDB = runMode match {
      case _: CodexRunMode => new RepertoireUserDB(codexDB)
      case _               => new AmbienceUserDB(mongoDB)
    }
    Elixir.register(userDB)
    Elixir.register(new EventBus)
    val projectConfig = Elixir.register(new ProjectConfig(config))
    val webDir = new File(config.getString("ambience.web.dir"))
    val webReply = Elixir.register(new WebReply(webDir))
    Elixir.register(new CustomOAuth2Client(userDB))
    val themeDir = config.getString("ambience.web.theme-dir")
    // An empty theme-dir registers no ThemeAPI.
    if (themeDir.nonEmpty) Elixir.register[ThemeAPI](new GetFromDirectory.DefaultLoader(new File(themeDir)))

    val minuteMinder = new MinuteMinder()
    new MongoDBStats(mongoDB, minuteMinder)
    val pingAlertMs = config.getDuration("ambience.mongodb.ping-alert", MILLISECONDS)
    // The ping alert joins the minute minder's tasks with its threshold in milliseconds, so a
    // setting of "2s" becomes 2000.
    minuteMinder.add(() => PingAlert.run(pingAlertMs))

    val register = ModuleConfigLoader.load(projectConfig, webReply)
    // The avatar proxy entry sits on the left of ++, so a module route map that also uses
    // avatar-image would replace it.
    val routes = Map(Segment("avatar-image") -> new AvatarProxy(projectConfig).route) ++ register.routeMap
    // The first segment picks a module or the avatar proxy, which see the rest of the path; the
    // web folder takes every other path.
    val routed: Handler = GravitySystem.fromRoutes(
      routes.toList.map((segment, route) => GravityRoute(Path(List(segment)), route)) :+ KernelCodeLoader.codeLoader.route)
    val interceptor = SubscriptionInterceptor.instance
    val logged = AccessLogging.logAccess(CacheControl(if (interceptor.enabled) interceptor(routed) else routed))
    // A failed request is written to the error log and the access log before the client gets a
    // plain 500.
    val handler: Handler = request => logged(request).onErrorHandleWith { ex =>
      log.error(s"Request ${request.path} failed: $ex", ex)
      AccessLogging.logException(request, ex).map(_ => textResponse(Status.InternalServerError, "Internal Server Error"))
    }
    GravityServer.start(config.getString("ambience.http.host"), config.getInt("ambience.http.port"), handler)
  }
}
