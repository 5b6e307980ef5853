/*
 * Checks how modules are served and routed: a wrapper module's page, a module's own template
 * taking precedence, the route map built over several modules, and RouteHelper's template and
 * sign-in wrappers. Tests sign in by sending an "Authorization: Bearer <name>" header that names a
 * stored user.
 */
package ambience.module

import com.elixirtech.arch.Elixir
import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.GravityResponse
import com.elixirtech.webserver.WebReply
import com.typesafe.config.ConfigFactory
import monix.eval.Task
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import Module._
import TestSupport._
import UserDB.User

class ModulesTest {
  /**
   * Reading server first starts the program, which must register UserDB before get reads it. get
   * on a class that is not registered throws NoSuchElementException.
   */
  private val userDB = { server; Elixir.get[UserDB] }
  /**
   * This user is built in memory and never stored; it is passed straight to the builders that take
   * a user.
   */
  private val user = User("1", "modulesTestDave", "dave@example.com", Set.empty, Set.empty, true)

  @Test def modulePageShowsSettingsAndUser(): Unit = {
    run(userDB.addPrivilege("mod-demo", "Demo module").flatMap(privilege => userDB.addUser("modulesTestCarol", Set(privilege), "")))
    // The e-mail is stored in mixed case. The page is expected to show it as stored, HTML-escaped,
    // while the avatar address is built from its lower-cased form.
    run(new UserMongoDB(mongoDB).setUserEmail("modulesTestCarol", "Carol@Example.com"))
    val module = new WrapperModule(Elixir.get[ProjectConfig], Elixir.get[WebReply], ModuleClass("demo"))
    val page = text(run(module.route(request("index.html", headers = List("Authorization" -> "Bearer modulesTestCarol")))).body)
    assertTrue(page.contains("<p>A module page from the wrapper template.</p>"), page)
    assertTrue(page.contains("Signed in as modulesTestCarol &lt;Carol@Example.com&gt;"), page)
    assertTrue(page.contains("<img src=\"/" + AvatarProxy.url("carol@example.com") + "\""), page)
  }

  /**
   * The temporary folder's name doubles as the module id, so the settings entry and ModuleClass
   * below both point at the folder holding this _index.html.
   */
  @Test def moduleTemplateWinsOverWrapperTemplate(): Unit = withWebFolder("_index.html" -> "${name}: ${welcome}, ${signed-in-as}") { id =>
    val projectConfig = new ProjectConfig(ConfigFactory.parseString(s"ambience.project.modules.$id { id = $id, name = Own, welcome = Hello }").withFallback(config))
    val module = new WrapperModule(projectConfig, Elixir.get[WebReply], ModuleClass(id))
    // The module's own template replaces the wrapper's, and name and welcome come from its
    // settings entry, giving "Own: Hello, Signed in as".
    assertEquals("Own: Hello, Signed in as", text(run(module.buildIndexHtml(user)(request("index.html"))).body))
  }

  @Test def moduleRouteWinsOverExtraRouteAndFailingModuleIsLeftOut(): Unit = {
    // handler is by-name, so the broken module's sys.error only runs when route is read while the
    // map is built.
    def module(moduleId: String, handler: => Handler, extras: ExtraRoute*): Module = new ExtraRouteSupplier {
      def id = moduleId
      def name = moduleId
      def route = handler
      def extraRoutes = extras
    }
    val own: Handler = _ => Task.now(GravityResponse())
    val extra: Handler = _ => NotFoundResponseT
    val modules = List(module("a", own, ExtraRoute(Segment("b"), extra), ExtraRoute(Segment("c"), extra)), module("b", own), module("broken", sys.error("broken")))
    // Module b's own route beats a's extra route for b, c stays a's extra handler, and the broken
    // module adds nothing, which leaves three entries.
    assertEquals(Map(Segment("a") -> own, Segment("b") -> own, Segment("c") -> extra), new ModuleRegisterImpl(Nil, modules).routeMap)
  }

  @Test def routeHelperFillsTemplatesWithExtrasFirst(): Unit = withWebFolder("_index.html" -> "${welcome} ${user.name} ${user.email}", "_index.js" -> "${user.name} ${unknown}") { folder =>
    val codeLoader = KernelCodeLoader.codeLoader
    // Extras are asked first, so welcome and user.email both become extra while user.name still
    // comes from the user.
    val extras: PartialFunction[String, String] = { case "welcome" | "user.email" => "extra" }
    val html = run(RouteHelper.buildIndexHtml(codeLoader, folder, extras)(user)(request("x")))
    assertEquals("extra modulesTestDave extra", text(html.body))
    val script = run(RouteHelper.buildIndexJS(codeLoader, folder)(user)(request("x")))
    // A placeholder that neither the extras nor the user supply, such as ${unknown}, stays in the
    // output unchanged.
    assertEquals("modulesTestDave ${unknown}", text(script.body))
    assertEquals(Some("text/javascript; charset=UTF-8"), script.headers.get("Content-Type"))
    // A folder without templates gives 404 from both builders.
    for (build <- List(RouteHelper.buildIndexHtml(codeLoader, "missing"), RouteHelper.buildIndexJS(codeLoader, "missing")))
      assertEquals(404, run(build(user)(request("x"))).status)
  }

  @Test def withUserAndWithOptUserGiveTheSignedInUser(): Unit = {
    run(userDB.addUser("modulesTestErin", Set.empty, ""))
    val signedIn = request("x", headers = List("Authorization" -> "Bearer modulesTestErin"))
    val withUser = RouteHelper.withUser(user => _ => Task.now(textResponse(200, user.name)))
    val withOptUser = RouteHelper.withOptUser(user => _ => Task.now(textResponse(200, user.fold("nobody")(_.name))))
    assertEquals("modulesTestErin", text(run(withUser(signedIn)).body))
    // Without the Bearer header, withUser answers 401. withOptUser instead passes None, and its
    // handler then shows nobody.
    assertEquals(401, run(withUser(request("x"))).status)
    assertEquals(List("modulesTestErin", "nobody"), List(signedIn, request("x")).map(candidate => text(run(withOptUser(candidate)).body)))
  }
}
