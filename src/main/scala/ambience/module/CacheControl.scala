/*
 * Wraps handlers so that responses for configured public paths carry a public Cache-Control header
 * with the configured max-age, replacing any existing one. Settings are read lazily on first use,
 * so a missing config key throws then rather than at load. add is the non-overwriting alternative:
 * it keeps an existing header and logs it.
 */
package ambience
package module

import scala.jdk.CollectionConverters._

import com.elixirtech.arch.{Elixir, LoggingHelper2}
import com.elixirtech.gravity.GravityResponse
import com.typesafe.config.Config

object CacheControl extends LoggingHelper2:

  import com.elixirtech.gravity.Gravity.*

  val Key = "Cache-Control"

  lazy val config = Elixir.get[Config]
  lazy val cacheControl = config.getConfig("ambience.web.cache-control")

  lazy val publicMaxAge = cacheControl.getLong("public.max-age")
  lazy val publicPaths = cacheControl.getStringList("public.paths").asScala.toSet

  lazy val PublicHeader = Header(Key, s"public, max-age=$publicMaxAge")

  // Responses for configured public paths get the public Cache-Control header.
  def apply(fn: Handler): Handler = request => fn(request) map { response =>
    val requestPath = request.path.toString
    // Matching is exact string equality on the whole path, so "/a/" does not match "/a".
    if (publicPaths.contains(requestPath))
      replace(response, PublicHeader)
    else response
  }

  def add(response: GravityResponse, header: Header): GravityResponse =
    if (response.headers.get(Key).isDefined) {
      log.info(s"""$Key already defined as ${response.headers.get(Key)}""")
      response
    } else response.withHeader(header)

  def replace(response: GravityResponse, header: Header): GravityResponse =
    // Every existing Cache-Control header is dropped and the new one is placed first, while other
    // headers keep their order.
    response.copy(headers = Headers(header :: response.headers.items.filterNot(_.name == Key)))
