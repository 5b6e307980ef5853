package ambience.module

import java.io.File
import ambience.api.ThemeAPI
import com.elixirtech.arch.DataBytes
import com.elixirtech.gravity.{Gravity, GravityRequest, GravityResponse}
import com.elixirtech.webserver.I18N.Language
import com.elixirtech.webserver.I18NFile
import monix.eval.Task

/**
 * Interface for this module.
 */
trait GetFromDirectory
  extends Gravity.Handler {
  def apply(request: GravityRequest): Task[GravityResponse]
}
object GetFromDirectory {
  /**
   * Loads files from the default directory.
   */
  class DefaultLoader(baseDir: File)
    extends ThemeAPI {
    /**
     * Canonicalised once so the containment check in asFile compares against a path with symlinks
     * and ".." already resolved.
     */
    val basePath = baseDir.getCanonicalPath
    /**
     * Retrieves the file content in binary form.
     *
     * @return the requested content or nothing if content could not be  retrieved
     */
    override def content(path: String, language: Language): Option[DataBytes] =
      // The view makes this lazy, so candidates are checked in order and the search stops at the
      // first one that is a file inside baseDir.
      I18NFile(path, language)
        .view
        .flatMap(asFile)
        .headOption
        .map(DataBytes.apply)
    /**
     * Verifies that `path` is valid and refers to a file.
     *
     * @param path the path to check
     * @return `path` as a `File` or nothing if invalid
     */
    def asFile(path: String): Option[File] = {
      // The joined path may still contain ".." segments; only the canonical check below keeps the
      // result under baseDir.
      val src = new File(baseDir, path)
      // compare whole path components so that sibling directories sharing the prefix are rejected
      if (src.isFile && new File(src.getCanonicalPath).toPath.startsWith(new File(basePath).toPath)) Some(src) else None
    }
  }
  /**
   * Delegates loading to the theme loader first with a fallback to the default loader
   * if the file is not part of the theme.
   */
  class Wrapper(themeAPI: ThemeAPI, next: ThemeAPI)
    extends ThemeAPI {
    /**
     * Retrieves the file content in binary form.
     *
     * @return the requested content or nothing if content could not be  retrieved
     */
    override def content(path: String, language: Language): Option[DataBytes] =
      // A theme hit always wins; the default loader is only consulted when the theme returns
      // nothing.
      themeAPI.content(path, language) orElse next.content(path, language)
  }
}
