/*
 * Turns a string into an HTTP response: HTML goes through GravityResponse.html, and JavaScript
 * becomes UTF-8 bytes with a text/javascript content type.
 */
package ambience.framework

import java.nio.charset.StandardCharsets.UTF_8

import com.elixirtech.arch.DataBytes
import com.elixirtech.gravity.Gravity.{Header, Headers}
import com.elixirtech.gravity.GravityResponse

object HtmlResponseBuilder {
  def apply(s: String): GravityResponse = GravityResponse.html(s)
}

object JSResponseBuilder {
  def apply(s: String): GravityResponse =
    GravityResponse(headers = Headers(Header.ContentType("text/javascript; charset=UTF-8")), body = DataBytes(s.getBytes(UTF_8)))
}
