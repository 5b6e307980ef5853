// Stand-in for the maker's com.elixirtech.arch.HttpClientRequest, over java.net.http.
package com.elixirtech.arch

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import scala.jdk.CollectionConverters._

import monix.eval.Task

final case class HttpClientResponse(status: Int, headers: Seq[(String, String)], body: Array[Byte]) {
  def isOk: Boolean = status >= 200 && status < 300
}

object HttpClientRequest {
  private lazy val client = HttpClient.newHttpClient()

  def getT(url: String, headers: Map[String, String] = Map.empty): Task[HttpClientResponse] = Task {
    val request = headers.foldLeft(HttpRequest.newBuilder(URI.create(url)).GET()) {
      case (builder, (k, v)) => builder.header(k, v)
    }.build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
    // java.net.http gives names in lower case; each word is capitalised again (content-type gives Content-Type).
    val pairs = for {
      (name, values) <- response.headers.map.asScala.toSeq
      value <- values.asScala
    } yield name.split('-').map(_.capitalize).mkString("-") -> value
    HttpClientResponse(response.statusCode, pairs, response.body)
  }
}
