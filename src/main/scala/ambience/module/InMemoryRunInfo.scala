/*
 * Records each process start as a document in the in-memory "RunInfo" collection and marks it
 * stopped at shutdown. During construction, doRun numbers the run one past the last stored run,
 * prunes older runs and inserts the new document. onShutdown later stamps "stopped" on that same
 * document, found by docId. Both share one memoized collection task, and both block for at most
 * ten seconds.
 */
package ambience
package module

import com.elixirtech.arch.info.{JavaPID, RunInfo, RunMode}
import com.elixirtech.arch.{Elixir, LoggingHelper2}
import com.elixirtech.codex.CodexFilter.Lte
import com.elixirtech.codex.memory.InMemoryCodexDB
import com.elixirtech.codex.{CodexCollection, CodexFilter, CodexUpdate}
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonDateTime, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonInt32, BsonObjectId}

import scala.concurrent.Await
import scala.concurrent.duration.{FiniteDuration, SECONDS}

class InMemoryRunInfo(codexDB: InMemoryCodexDB, runMode: RunMode) extends RunInfo
				with Elixir.OnShutdown with LoggingHelper2 {
	implicit val scheduler: Scheduler = Scheduler.global
	
	private lazy val runCollectionT: Task[CodexCollection] =
		codexDB.getCodexCollection("RunInfo").memoize
	
	private val pid = new BsonString(JavaPID.value)
	
	val docId: BsonObjectId = BsonObjectId()
	
	/**
	 * docId and pid must be initialised above this line, because doRun builds the document while
	 * the object is still being constructed.
	 */
	val runId: Int = doRun()
	
	log.info(s"PId = ${JavaPID.value} RunId = $runId")
	
	def onShutdown(): Unit = {
		val fint = runCollectionT.flatMap(_.updateOneT(
				CodexFilter.Eq("_id", docId),
				CodexUpdate.CurrentTimestamp("stopped")))
			.runToFuture
		
		Await.result(fint, FiniteDuration(10, SECONDS))
		log.info("Stopped")
	}
	
	private def doRun(): Int = {
		try {
			val ret = (for {
				runId <- nextRunId
				newDoc <- Task.now(buildDoc(runId))
				cltn <- runCollectionT
				// keep only the most recent runs
				_ <- cltn.deleteManyT(Lte("run", BsonInt32(runId - 10)) )
				_ <- cltn.insertOneT(Document(newDoc))
			} yield { runId })
			.runToFuture
			
			val runId = Await.result(ret, FiniteDuration(10, SECONDS))
			log.info("Started")
			runId
		} catch {
			case ex: Exception =>
				log.error(s"Error in doRun: $ex", ex)
				// A failure or a ten-second timeout yields run id -2 instead of failing
				// construction.
				-2
		}
	}
	
	def nextRunId: Task[Int] = {
		for {
			cltn <- runCollectionT
			// An empty collection gives 0, so the first run is numbered 1.
			run <- cltn.findO().lastOptionL.map(last =>
				last.flatMap(_.get[BsonInt32]("run").map(_.getValue)) getOrElse 0)
		} yield run + 1
	}
	
	def buildDoc(nextRunId: Int): Document = {
		val run = new BsonInt32(nextRunId)
		val doc = new BsonDocument()
		doc.append("_id", docId)
		doc.append("run", run)
		doc.append("pid", pid)
		doc.append("mode", new BsonString(runMode.productId))
		doc.append("started", new BsonDateTime(System.currentTimeMillis))
		Document(doc)
	}
}
