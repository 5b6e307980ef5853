package ambience.module

import com.typesafe.config.Config

/**
 * The project section of the settings: its modules and the avatar template.
 */
class ProjectConfig(config: Config) {
  def pc(): Config = config.getConfig("ambience.project")

  /** The avatar address template, with ${hash} for the hash; empty turns the avatar proxy off. */
  lazy val AvatarURL: String = pc().getString("avatar-url")
}
