/*
 * Keeps one process-wide maintenance-mode flag in an atomic boolean and stores it as the "enabled"
 * field of a fixed-id document in the "Ambience" collection. At startup, initEnabledT loads the
 * stored value into the flag. setEnabledT changes the flag, posts a start or stop event, saves the
 * value and, when enabling, expires open sessions. A subscription to the event bus sets the flag
 * whenever a start or stop event arrives.
 */
package ambience
package module

import framework._

import com.elixirtech.arch.Elixir
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.codex._
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.atomic.AtomicBoolean
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class MaintenanceMode(codexDB: CodexDB) {
  /**
   * Reads the companion's shared flag, so every instance reports the same value.
   */
  def isEnabled: Boolean = MaintenanceMode.Enabled.get()
}

object MaintenanceMode extends LoggingHelper2 {
  private val Enabled = AtomicBoolean(false)

  private val MM     = BsonString("MaintenanceMode")
  private val Filter = CodexFilter.Eq("_id", MM)

  // Keep the flag in sync with maintenance start/stop events on the event bus
  EventBus.events
    .map(msg => eventBusUpdate(msg.eventType, msg.doc))
    .completedL
    .runAsyncAndForget(Scheduler.global)

  def isEnabled: Boolean = Enabled.get()

  def initEnabledT(codexDB: CodexDB): Task[Unit] = queryEnabledT(codexDB).map { value =>
    Enabled.set(value)
    log.info(s"Initial maintenance mode: $value")
  }

  /**
   * The flag is set before the event and the upsert run, so if a later step fails, the in-memory
   * value stays changed.
   */
  def setEnabledT(b: Boolean): Task[Unit] = {
    val msg = if (b) KernelConstants.MaintenanceStart else KernelConstants.MaintenanceStop

    for {
      _      <- Task(Enabled.set(b))
      codex  <- Task(Elixir.get[CodexDB])
      _      <- Task(Elixir.get[EventBus].addEvent(msg, Document()))
      cltn   <- codex.getCodexCollection("Ambience")
      _      <- cltn.upsertOneT(Filter, Document("_id" -> MM, "enabled" -> BsonBoolean(b)))
      _      <- if (b) cleanSessions(codex) else Task.unit
    }
    yield ()
  }

  private def eventBusUpdate(eventType: String, doc: Document): Unit = {
    if (eventType == KernelConstants.MaintenanceStart) Enabled.set(true)
    else if (eventType == KernelConstants.MaintenanceStop) Enabled.set(false)
  }

  def queryEnabledT(codexDB: CodexDB): Task[Boolean] = for {
    cltn    <- codexDB.getCodexCollection("Ambience")
    enabled <- cltn.findO(Filter).firstOptionL.map {
      // A missing document or a missing "enabled" field both yield false.
      case Some(doc) => doc.get[BsonBoolean]("enabled").exists(x => x.getValue)
      case None      => false
    }
  }
  yield enabled

  def cleanSessions(codexDB: CodexDB): Task[Unit] =
    for {
      now    <- Task(BsonDateTime(System.currentTimeMillis))
      cltn   <- codexDB.getCodexCollection("Sessions")
      ret    <- cltn.updateManyT(getSessionFilter(now), getSessionUpdate(now))
      _      <- Task(log.info(s"cleanSessions: ${ret.getModifiedCount}"))
    }
    yield ()

  /**
   * Matches sessions that expire after now and lack the mod-maintainer privilege, so maintainers
   * stay logged in.
   */
  def getSessionFilter(now: BsonDateTime): CodexFilter = {
    val notExpired    = CodexFilter.Gt("expiresAt", now)
    val notMaintainer = CodexFilter.Ne("privileges", BsonString("mod-maintainer"))

    CodexFilter.And(notExpired, notMaintainer)
  }

  /**
   * Setting expiresAt to now ends each matched session at once, and the Gt filter then skips it on
   * a repeated run.
   */
  def getSessionUpdate(now: BsonDateTime): CodexUpdate = {
    CodexUpdate.Set("expiresAt", now)
  }
}
