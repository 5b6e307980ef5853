package ambience.module

import com.elixirtech.webserver.{Avatar, CodeLoader}
import com.elixirtech.webserver.I18N.Language

import UserDB.User

object ElxParameters {
  /**
   * The user's values for templates: user.name, user.email and, when avatars are on, user.avatar.
   */
  def lookup(projectConfig: ProjectConfig, user: User, avatar: Avatar, codeLoader: CodeLoader,
             language: Language): PartialFunction[String, String] =
    Map("user.name" -> user.name, "user.email" -> user.email) ++ avatar.url(user.email).map("user.avatar" -> _)
}
