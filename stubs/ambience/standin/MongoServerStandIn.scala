// Stand-in for the MongoDB server: mongo-java-server's in-memory backend on the address and port of the settings.
package ambience.standin

import com.typesafe.config.ConfigFactory
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoServerStandIn {
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    val server = new MongoServer(new MemoryBackend())
    server.bind(config.getString("ambience.mongodb.host"), config.getInt("ambience.mongodb.port"))
    println(s"MongoDB stand-in on ${server.getLocalAddress}")
    Thread.currentThread.join()
  }
}
