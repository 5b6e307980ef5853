package ambience.api

import com.elixirtech.arch.DataBytes
import com.elixirtech.webserver.I18N.Language

trait ThemeAPI {
  /**
   * The content at `path` for the language, or nothing when there is none.
   */
  def content(path: String, language: Language): Option[DataBytes]
}
