/*
 * Reads URL query parameters and makes a handler depend on one that must be present.
 */
package ambience.gravity

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.GravityRequest
import monix.eval.Task

object GravityHelper {
  /**
   * Splits the raw query on & and each pair on its first =, then decodes both sides. A key with no
   * = maps to "", and a repeated key keeps its last value, so "a=1&b&a=2" gives a -> "2" and b ->
   * "".
   */
  def queryParameters(request: GravityRequest): Map[String, String] =
    request.queryString.split('&').toList.filter(_.nonEmpty).map { pair =>
      pair.split("=", 2) match {
        case Array(k, v) => URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v, UTF_8)
        case Array(k)    => URLDecoder.decode(k, UTF_8) -> ""
      }
    }.toMap

  /**
   * Hands the query parameter to fn; a request without it gets 400.
   */
  def parameter(name: String)(fn: String => Handler): Handler = request =>
    queryParameters(request).get(name) match {
      case Some(value) => fn(value)(request)
      case None        => Task.now(textResponse(Status.BadRequest, s"Missing parameter: $name"))
    }
}
