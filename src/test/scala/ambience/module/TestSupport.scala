/*
 * Object initialisation starts the database and the avatar server, then registers the settings and
 * the codex. The program itself starts only when server or mongoDB is first read, so tests touch
 * one of these before fetching parts from the Elixir registry. The helpers run tasks
 * synchronously, build requests, call the live server over HTTP, decode bodies and make temporary
 * web folders.
 */
package ambience.module

import java.net.{InetSocketAddress, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}
import java.util.concurrent.atomic.AtomicInteger

import com.elixirtech.arch.{DataBytes, Elixir, ObservableDataBytes, Path, SyncDataBytes}
import com.elixirtech.codex.CodexDB
import com.elixirtech.codex.memory.InMemoryCodexDB
import com.elixirtech.gravity.Gravity.{Header, Headers, Method}
import com.elixirtech.gravity.GravityRequest
import com.elixirtech.mongodb.MongoDB
import com.sun.net.httpserver.HttpServer
import com.typesafe.config.{Config, ConfigFactory}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import monix.eval.Task
import monix.execution.Scheduler

/** One MongoDB stand-in, avatar server and settings for the whole test run, registered as the program does. */
object TestSupport {
  /**
   * This scheduler is picked up implicitly by runSyncUnsafe in run and by foldLeftL in text.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  val mongoAddress: InetSocketAddress = new MongoServer(new MemoryBackend()).bind()

  val avatarHits = new AtomicInteger()
  val avatarServer: HttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  avatarServer.createContext("/avatar/", exchange => {
    avatarHits.incrementAndGet()
    // A path ending in 32 zeros answers 404; any other path answers 200 with a three-byte
    // image/png body.
    val found = !exchange.getRequestURI.getPath.endsWith("0" * 32)
    exchange.getResponseHeaders.add("Content-Type", "image/png")
    exchange.getResponseHeaders.add("Server", "avatar-test")
    exchange.sendResponseHeaders(if (found) 200 else 404, 3)
    exchange.getResponseBody.write(Array[Byte](1, 2, 3))
    exchange.close()
  })
  avatarServer.start()

  def avatarUrl: String = s"http://127.0.0.1:${avatarServer.getAddress.getPort}/avatar/$${hash}"

  /**
   * Port 0 lets the server take a free port. Keys not set here fall back to ConfigFactory.load().
   */
  val config: Config = Elixir.register[Config](ConfigFactory.parseString(
    s"""ambience.mongodb.uri = "mongodb://127.0.0.1:${mongoAddress.getPort}"
       |ambience.http.port = 0
       |ambience.project.avatar-url = "$avatarUrl"
       |ambience.web.cache-control.public.paths = ["index.html"]
       |ambience.subscriptions.enabled = false
       |""".stripMargin).withFallback(ConfigFactory.load()))

  /**
   * The codex is registered under CodexDB, then cast back so tests keep the in-memory type.
   */
  val codexDB: InMemoryCodexDB = Elixir.register[CodexDB](new InMemoryCodexDB).asInstanceOf[InMemoryCodexDB]

  /** The program behind its licence check, serving on a free loopback port. */
  lazy val server: HttpServer = Main.serve(config, new AmbienceRunMode, codexDB)

  lazy val mongoDB: MongoDB = { server; Elixir.get[MongoDB] }

  def run[A](task: Task[A]): A = task.runSyncUnsafe()

  /**
   * Each request gets a fresh UUID, and the path fills both Path arguments.
   */
  def request(path: String, query: String = "", headers: List[(String, String)] = Nil, method: String = "GET"): GravityRequest =
    GravityRequest(java.util.UUID.randomUUID.toString, Method(method), Path(path), Path(path), query,
      Headers(headers.map(Header(_, _))))

  private val client = HttpClient.newHttpClient()

  def get(path: String, headers: (String, String)*): HttpResponse[String] = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${server.getAddress.getPort}$path"))
    client.send(headers.foldLeft(builder)((b, h) => b.header(h._1, h._2)).build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * A streamed body is gathered by concatenating its chunks before it is decoded.
   */
  def text(body: DataBytes): String = new String(body match {
    case SyncDataBytes(bytes)    => bytes
    case ObservableDataBytes(ob) => run(ob.foldLeftL(Array.emptyByteArray)(_ ++ _))
  }, "UTF-8")

  /** Runs body with the name of a new folder under web/ holding the files, deleted afterwards. */
  def withWebFolder(files: (String, String)*)(body: String => Unit): Unit = {
    server
    // web must already exist in the working directory. The finally block deletes only the listed
    // files, so any other file that body adds makes the folder delete throw.
    val folder = Files.createTempDirectory(Paths.get("web"), "test")
    try { files.foreach((name, text) => Files.writeString(folder.resolve(name), text)); body(folder.getFileName.toString) }
    finally { files.foreach(file => Files.delete(folder.resolve(file._1))); Files.delete(folder) }
  }
}
