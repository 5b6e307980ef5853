/*
 * Builds the licence Config once, when the object is constructed. It reads the Codex document in
 * the "Ambience" collection whose _id is the run mode's licence filename and parses its "content"
 * string. That Config is kept only if LicenceConfig.isActive accepts it; otherwise the classpath
 * resource with the same filename is parsed.
 */
package ambience.module

import scala.concurrent.Await
import scala.concurrent.duration._

import com.typesafe.config.{Config, ConfigFactory}
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString

import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.arch.info.RunMode
import com.elixirtech.codex._

class DefaultLicenceConfig(runMode: RunMode, codexDB: CodexDB) extends LicenceConfig
    with LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global

  private val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("Ambience")

//noinspection TypeAnnotation
  private def loadLicence() = cltnT.flatMap {
    _.findO(filter = CodexFilter.Eq("_id", BsonString(runMode.licenceFilename())))
      .firstOptionL.map { optDoc =>
        val optConfig = optDoc
          .flatMap(_.get[BsonString]("content"))
          .map(content => ConfigFactory.parseString(content.getValue))

        optConfig match {
          case Some(cfg) if LicenceConfig.isActive(cfg) =>
            log.info("Using licence from Codex/MongoDB")
            cfg
          case _ =>
            log.info("Using licence from resources")
            ConfigFactory.parseResources(runMode.licenceFilename())
        }
      }
    }.runToFuture

  /**
   * The constructor blocks for up to ten seconds, so a database failure or timeout throws from
   * here instead of falling back to the resource.
   */
  override val config: Config = Await.result(loadLicence(), FiniteDuration(10, SECONDS))
}
