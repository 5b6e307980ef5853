package ambience.module

import java.nio.file.{Files, Path => FilePath}
import java.util.Locale

import com.elixirtech.arch.ObservableDataBytes
import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.{GravityRequest, GravityResponse}
import com.elixirtech.mongodb.getRichCollection
import com.typesafe.config.ConfigFactory
import monix.eval.Task
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mongodb.scala.model.Filters

import TestSupport._

class HandlersTest {
  private val logs = mongoDB.logs.getRichCollection("LogAccesses")

  private def logOf(request: GravityRequest) =
    run(logs.findO(Filters.eq("_id", request.id)).firstOptionL).map(_.toBsonDocument)

  private def logged(request: GravityRequest, response: GravityResponse = GravityResponse()) =
    run(AccessLogging.logAccess(_ => Task.now(response))(request))

  @Test def accessLogRecordsRequestAndStatus(): Unit = {
    val request = TestSupport.request("handlersTest/b", "x=1", method = "POST")
    logged(request, GravityResponse(201))
    val log = logOf(request).get
    assertEquals(List("POST", "handlersTest/b", "x=1"), List("method", "path", "queryString").map(log.getString(_).getValue))
    assertEquals(201, log.getInt32("status").getValue)
    assertTrue(log.containsKey("stopped") && log.containsKey("elapsedTime"))
  }

  @Test def accessLogStopsStreamOnlyWhenItCompletes(): Unit = {
    val request = TestSupport.request("handlersTest/stream")
    val response = logged(request, GravityResponse(body = ObservableDataBytes(Observable(Array[Byte](65)))))
    assertTrue(logOf(request).get.containsKey("streaming"))
    assertFalse(logOf(request).get.containsKey("stopped"))
    assertEquals("A", text(response.body))
    assertTrue(logOf(request).get.containsKey("stopped"))
  }

  @Test def accessLogSkipsListedSegmentAndRecordsUserAndException(): Unit = {
    val skipped = TestSupport.request("favicon.ico")
    logged(skipped)
    assertEquals(None, logOf(skipped))
    val request = TestSupport.request("handlersTest/user")
    logged(request)
    run(AccessLogging.logUser(request, "handlersTestAnn") >> AccessLogging.logException(request, new IllegalStateException("broken")))
    val log = logOf(request).get
    assertEquals("handlersTestAnn", log.getString("user").getValue)
    assertEquals("java.lang.IllegalStateException: broken", log.getString("exception").getValue)
    assertFalse(log.getArray("stackTrace").isEmpty)
  }

  @Test def cacheControlReplacesHeaderOnListedPathOnly(): Unit = {
    val existing = GravityResponse(headers = Headers(Header("Cache-Control", "no-store"), Header("X", "y")))
    val handler = CacheControl(_ => Task.now(existing))
    val public = Header("Cache-Control", "public, max-age=86400")
    assertEquals(List(public, Header("X", "y")), run(handler(request("index.html"))).headers.items)
    assertEquals(existing, run(handler(request("other/index.html"))))
    assertEquals(existing, CacheControl.add(existing, public))
  }

  @Test def staticFilesPreferThemeAndLanguageAndStayInsideFolder(@TempDir root: FilePath): Unit = {
    for ((name, content) <- List("default/a.html" -> "a", "default/a_fr.html" -> "fr", "default/b.txt" -> "b",
        "theme/b.txt" -> "theme b", "x" -> "x", "default2/y" -> "y")) {
      Files.createDirectories(root.resolve(name).getParent)
      Files.writeString(root.resolve(name), content)
    }
    val default = new GetFromDirectory.DefaultLoader(root.resolve("default").toFile)
    val theme = new GetFromDirectory.Wrapper(new GetFromDirectory.DefaultLoader(root.resolve("theme").toFile), default)
    assertEquals(List("theme b", "a"), List("b.txt", "a.html").map(path => text(theme.content(path, Locale.ENGLISH).get)))
    val static = new GetFromDirectoryImpl(root.resolve("default").toFile)
    val french = run(static(request("a.html", headers = List("Accept-Language" -> "fr-FR"))))
    assertEquals("fr", text(french.body))
    assertEquals(Some("text/html"), french.headers.get("Content-Type"))
    for (path <- List("../x", "../default2/y", "missing.html")) assertEquals(404, run(static(request(path))).status, path)
    assertEquals(405, run(static(request("a.html", method = "POST"))).status)
  }

  private def avatarRoute(url: String) = new AvatarProxy(new ProjectConfig(
    ConfigFactory.parseString(s"""ambience.project.avatar-url = "$url"""").withFallback(config))).route

  @Test def avatarProxyKeepsUsefulHeadersAndCachesImage(): Unit = {
    val route = avatarRoute(avatarUrl)
    val hits = avatarHits.get
    val image = run(route(request("", "hash=" + "b" * 32)))
    assertEquals("\u0001\u0002\u0003", text(image.body))
    assertEquals(Some("image/png"), image.headers.get("Content-Type"))
    assertEquals(None, image.headers.get("Server"))
    assertEquals(image, run(route(request("", "hash=" + "b" * 32))))
    assertEquals(hits + 1, avatarHits.get)
  }

  @Test def avatarProxyGivesNotFoundForBadHashEmptyTemplateAndMissingImage(): Unit = {
    val hash = "hash=" + "a" * 32
    assertEquals(404, run(avatarRoute(avatarUrl)(request("", "hash=" + "a" * 33))).status)
    assertEquals(404, run(avatarRoute("")(request("", hash))).status)
    assertEquals(404, run(avatarRoute(avatarUrl)(request("", "hash=" + "0" * 32))).status)
  }
}
