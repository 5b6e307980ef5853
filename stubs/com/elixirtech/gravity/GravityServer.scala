// Stand-in for the maker's com.elixirtech.gravity HTTP serving, over the JDK's com.sun.net.httpserver.
package com.elixirtech.gravity

import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors

import scala.jdk.CollectionConverters._

import com.elixirtech.arch.{LoggingHelper2, ObservableDataBytes, Path, SyncDataBytes}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import monix.eval.Task
import monix.execution.Scheduler

import Gravity._

object GravityServer extends LoggingHelper2 {
  def start(host: String, port: Int, handler: Handler): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(host, port), 0)
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/", exchange => serve(exchange, handler))
    server.start()
    log.info(s"Serving on http://$host:${server.getAddress.getPort}/")
    server
  }

  def toRequest(exchange: HttpExchange): GravityRequest = {
    val uri = exchange.getRequestURI
    val path = Path(uri.getPath)
    val headers = for {
      (name, values) <- exchange.getRequestHeaders.asScala.toList
      value <- values.asScala
    } yield Header(name, value)
    GravityRequest(UUID.randomUUID.toString, Method(exchange.getRequestMethod), path, path,
      Option(uri.getRawQuery).getOrElse(""), Headers(headers))
  }

  def serve(exchange: HttpExchange, handler: Handler): Unit =
    try {
      val response = Task.defer(handler(toRequest(exchange))).onErrorHandle { ex =>
        log.error(s"Request failed: $ex", ex)
        textResponse(Status.InternalServerError, "Internal Server Error")
      }.runSyncUnsafe()(Scheduler.global, implicitly)
      response.headers.items.foreach(h => exchange.getResponseHeaders.add(h.name, h.value))
      response.body match {
        case SyncDataBytes(bytes) =>
          exchange.sendResponseHeaders(response.status, if (bytes.isEmpty) -1 else bytes.length)
          exchange.getResponseBody.write(bytes)
        case ObservableDataBytes(ob) =>
          exchange.sendResponseHeaders(response.status, 0)
          ob.foreachL(chunk => exchange.getResponseBody.write(chunk)).runSyncUnsafe()(Scheduler.global, implicitly)
      }
    } catch {
      case ex: Exception => log.error(s"Cannot send response: $ex", ex)
    } finally exchange.close()
}
