/*
 * On each minuteMinder callback, runs MongoDB's serverStatus command and logs every returned
 * document as indented relaxed JSON; errors are logged instead of thrown.
 */
package ambience
package module

import com.elixirtech.arch._
import com.elixirtech.mongodb.MongoDB
import monix.execution.Scheduler
import monix.reactive.Observable

import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.Document

class MongoDBStats(mongoDB: MongoDB, minuteMinder: MinuteMinder) extends LoggingHelper2 {

  val One = BsonInt32(1)
  val Zero = BsonInt32(0)

  // Registering in the constructor means creating the instance is enough to start the status
  // logging.
  minuteMinder.add(() => tick())

  def tick(): Unit = {
    log.info("tick")
    Observable.fromReactivePublisher(mongoDB.database.runCommand(
      Document("serverStatus" -> One))).toListL.map { docs =>
      docs.foreach { doc =>
        log.info(doc.toJson(JsonWriterSettings.builder.outputMode(JsonMode.RELAXED).indent(true).build))
      }
    }.runToFuture(Scheduler.global).recover {
      case ex: Throwable => log.error(s"Error: $ex")
    }(Scheduler.global)
  }
}
