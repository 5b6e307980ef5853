/*
 * End-to-end test against the running server: static files, the avatar proxy and a module page
 * gated by privilege, then the access log entries for all of them.
 */
package ambience.module

import com.elixirtech.arch.Elixir
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.model.Filters

import TestSupport._

class MainTest {
  @Test def servesStaticFilesAvatarsAndModulePagesWithAnAccessLog(): Unit = {
    // server is evaluated first so that Elixir holds the UserDB before the get.
    val userDB = { server; Elixir.get[UserDB] }
    val modDemo = run(userDB.addPrivilege("mod-demo", "Demo module"))
    run(userDB.addUser("alice", Set(modDemo), ""))
    run(userDB.addUser("bob", Set.empty, ""))

    val static = get("/index.html")
    assertEquals(200, static.statusCode)
    assertTrue(static.body.contains("Ambience is running"))
    assertEquals("public, max-age=86400", static.headers.firstValue("Cache-Control").orElse(""))

    assertEquals(200, get("/avatar-image?hash=" + "a" * 32).statusCode)

    // Here the bearer value is the user's name: alice holds mod-demo and gets the page, bob lacks
    // it and gets 403, and no token gets 401.
    val page = get("/demo/index.html", "Authorization" -> "Bearer alice", "Accept-Language" -> "en-GB")
    assertEquals(200, page.statusCode)
    assertTrue(page.body.contains("Welcome: Demo"), page.body)
    assertTrue(page.body.contains("alice"))
    assertEquals(403, get("/demo/index.html", "Authorization" -> "Bearer bob").statusCode)
    assertEquals(401, get("/demo/index.html").statusCode)

    val logs = mongoDB.logs.getCollection("LogAccesses")
    // Access log entries are completed asynchronously, so the test polls for up to five seconds
    // for five finished entries: one static, one avatar and three module requests.
    val count = () => run(monix.eval.Task.fromReactivePublisher(logs.countDocuments(Filters.and(Filters.exists("stopped"), Filters.in("path", "index.html", "avatar-image", "demo/index.html")))).map(_.get))
    val deadline = System.currentTimeMillis + 5000
    while (count() < 5 && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertEquals(5L, count())
  }
}
