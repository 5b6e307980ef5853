package ambience.module

import scala.jdk.CollectionConverters._
import scala.util.Try

import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.webserver.WebReply

import Module._

object ModuleConfigLoader extends LoggingHelper2 {
  /**
   * One WrapperModule for each entry under the project's modules; an entry without its id or name
   * becomes an error.
   */
  def load(projectConfig: ProjectConfig, webReply: WebReply): ModuleRegisterImpl = {
    val keys = projectConfig.pc().getObject("modules").keySet.asScala.toList.sorted
    val (errors, modules) = keys.partitionMap { key =>
      Try {
        val module = new WrapperModule(projectConfig, webReply, ModuleClass(key))
        log.info(s"Module config: ${module.id} (${module.name})")
        module
      }.toEither.left.map(ex => ModuleError(key, ex))
    }
    new ModuleRegisterImpl(errors, modules)
  }
}
