/*
 * Serves GET requests by looking up the request's unmatched path through a ThemeAPI and returning
 * the bytes with a content type based on that path. The ThemeAPI is picked once. If `Elixir.get`
 * returns one, it is wrapped so the directory loader is tried after it. If the lookup throws, the
 * directory loader is used alone. Other HTTP methods get a method-not-allowed response.
 */
package ambience.module

import java.io.File
import scala.util.Try
import ambience.api.ThemeAPI
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.arch.{Elixir, MimeInfo, Path}
import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.{GravityRequest, GravityResponse}
import com.elixirtech.webserver.I18N
import monix.eval.Task

class GetFromDirectoryImpl(baseDir: File)
  extends GetFromDirectory
    with LoggingHelper2 {
  val defaultLoader = new GetFromDirectory.DefaultLoader(baseDir)
  /**
   * Lazy, so the lookup and its log line run on first use. A throwing lookup becomes None.
   */
  lazy val themeAPI = Try(Elixir.get[ThemeAPI])
    .toOption
    .map(useThemeLoader)
    .getOrElse(useDefaultLoader)
  /**
   * Processes the Gravity request to return a Gravity response.
   *
   * @param request the Gravity request to process
   * @return a Gravity response
   */
  override def apply(request: GravityRequest): Task[GravityResponse] = request.method match {
    case GET =>
      val path = request.unmatchedPath.toString

      themeAPI
        .content(path, I18N.getAcceptLanguage(request))
        .map { bytes =>
          // The MIME type comes from the requested path, not from the file's bytes.
          val contentType = Header.ContentType(MimeInfo.mimeType(Path(path)).value)
          val headers     = Headers(contentType)

          Task.now(GravityResponse(Status.OK, headers, bytes))
        }
        .getOrElse(NotFoundResponseT)
    case _ => MethodNotAllowedResponseT
  }
  /**
   * Creates a wrapper use the theme loader.
   */
  def useThemeLoader(themeAPI: ThemeAPI): ThemeAPI = {
    log info "Using theme loader"
    new GetFromDirectory.Wrapper(themeAPI, next = defaultLoader)
  }
  /**
   * Use default loader.
   */
  def useDefaultLoader: ThemeAPI = {
    log info "Using default loader"
    defaultLoader
  }
}
