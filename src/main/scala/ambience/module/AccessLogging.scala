/*
 * Records each handled request in a MongoDB log collection. A start document keyed by the request
 * id is inserted before the wrapped handler runs, and it is then updated with the status and
 * timing once a response exists. For a streaming body, that first update stores only a streaming
 * timestamp. The stop time and elapsed time are added when the byte stream completes. All settings
 * come lazily from config, and when logging is disabled the handler is returned unchanged and
 * every log call is a no-op.
 */
package ambience
package module

import scala.concurrent.duration.MILLISECONDS
import scala.jdk.CollectionConverters._

import com.typesafe.config.Config
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.model.{Filters, Updates}

import ambience.util.DBHelper
import com.elixirtech.arch.{ObservableDataBytes, SyncDataBytes}
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import com.elixirtech.gravity.{Gravity, GravityRequest, GravityResponse}
import com.elixirtech.arch.Elixir

import IgnoreFutureValue._

object AccessLogging
{
  def logAccess(inner: Gravity.Handler): Gravity.Handler =
    // The enabled flag is read once, when the handler is wrapped, not on each request.
    if (enabled)
      request ⇒ {
        if (skipThis(request))
          inner(request)
        else {
          // The start insert finishes before the inner handler runs, so the later updates matched
          // by id find the document. If the inner handler fails, the chain stops and no stop
          // update is written.
          for {
            now ← Task(System.currentTimeMillis())
            _ ← logStart(request, now)
            response ← inner(request)
            _ ← logStop(request, response, now)
          } yield streamingWatcher(request, response, now)
        }
      }
    else
      inner

  def skipThis(request: GravityRequest): Boolean =
    // Only the first path segment is compared with the skip set. An empty path is never skipped.
    request.path.headOption.map(_.value).exists(skip.contains)

  def logStart(request: GravityRequest, now: Long): Task[Unit] =
    if (enabled)
      cltn.insertOneT(buildStartDoc(request, now)).void_
    else
      Task.unit

  def buildStartDoc(request: GravityRequest, now: Long) = {
    import request._
    org.mongodb.scala.bson.collection.immutable.Document(
      "_id"         → BsonString(id),
      "systemId"    → BsonString(systemId),
      "method"      → BsonString(method.name),
      "path"        → BsonString(path.toString),
      "queryString" → BsonString(queryString),
      "started"     → BsonDateTime(now),
      "expireAt"    → BsonDateTime(now + expireMs),
    )
  }

  def logUser(request: GravityRequest, userName: String): Task[Unit] =
    logExtras(request, Updates.set("user", BsonString(userName)))

  /**
   * The updates are passed by name, so they are never built when logging is disabled.
   */
  def logExtras(request: GravityRequest, updates: ⇒ Bson): Task[Unit] = {
    if (enabled)
      cltn.updateOneT(filter(request), updates).void_
    else
      Task.unit
  }

  def logExtrasT(request: GravityRequest, updatesT: Task[Bson]): Task[Unit] = {
    if (enabled)
      // The updates task runs only when logging is enabled, so its clock reading is taken just
      // before the update is sent.
      updatesT.flatMap(updates ⇒ cltn.updateOneT(filter(request), updates).void_)
    else
      Task.unit
  }

  def logException(request: GravityRequest, ex: Throwable): Task[Unit] =
    logExtras(
      request,
      Updates.combine(
        Updates.set("exception", BsonString(ex.toString)),
        Updates.set("stackTrace", BsonArray.fromIterable(ex.getStackTrace.map(ste ⇒ BsonString(ste.toString)))),
      )
    )

  /**
   * The started value is the same timestamp that was written to the start document.
   */
  def logStop(request: GravityRequest, response: GravityResponse, started: Long): Task[Unit] = {
    logExtrasT(request, buildStopUpdates(response, started))
  }

  def buildStopUpdates(response: GravityResponse, started: Long): Task[Bson] = {
    Task {
      val now = System.currentTimeMillis()
      val elapsedTime = now - started
      // A streaming body gets no elapsed time here, because it has not yet been sent;
      // logCompletion adds it later.
      if (isStreaming(response))
        Updates.combine(
          Updates.set("streaming", BsonDateTime(now)),
          Updates.set("status", BsonInt32(response.status)),
        )
      else
        Updates.combine(
          Updates.set("stopped", BsonDateTime(now)),
          Updates.set("elapsedTime", BsonInt64(elapsedTime)),
          Updates.set("status", BsonInt32(response.status)),
        )
    }
  }

  def filter(request: GravityRequest): Bson = Filters.eq("_id", BsonString(request.id))

  def isStreaming(response: GravityResponse): Boolean =
    response.body match {

      case _: SyncDataBytes ⇒
        false

      case ObservableDataBytes(_) ⇒
        true
    }

  /**
   * A sync body is returned as it is. An observable body is wrapped so that its completion is
   * logged when it ends.
   */
  def streamingWatcher(request: GravityRequest, response: GravityResponse, started: Long): GravityResponse = {
    response.body match {

      case _: SyncDataBytes => response

      case ObservableDataBytes(ob) ⇒
        response.copy(body = watchCompletion(request, started, ob))
    }
  }

  def watchCompletion(request: GravityRequest, started: Long, ob: Observable[Array[Byte]]): ObservableDataBytes = {
    // doOnComplete fires only on normal completion, so an erroring or cancelled stream never gets
    // a stopped field.
    ObservableDataBytes(ob.doOnComplete(logCompletion(request, started)))
  }

  def logCompletion(request: GravityRequest, started: Long): Task[Unit] = {
    logExtrasT(request, buildCompletionUpdate(started))
  }

  def buildCompletionUpdate(started: Long): Task[Bson] = {
    Task {
      val now = System.currentTimeMillis()
      // The elapsed time is measured from the request start to the end of the stream, so it covers
      // the whole streaming period.
      val elapsedTime = now - started
      Updates.combine(
        Updates.set("stopped", BsonDateTime(now)),
        Updates.set("elapsedTime", BsonInt64(elapsedTime)),
      )
    }
  }

  lazy val config: Config = Elixir.get[Config]

  lazy val systemId: String = config.getString("ambience.systemId")

  lazy val enabled: Boolean = config.getBoolean("ambience.access-log.enabled")

  lazy val expireMs: Long = config.getDuration("ambience.access-log.expire-after", MILLISECONDS)

  lazy val skip: Set[String] = config.getStringList("ambience.access-log.skip").asScala.toSet

  lazy val cltn: RichMongoCollection = {
    // Because the value is lazy, the expireAt index is set up once, on first use, before the
    // collection is returned.
    val cltn = new RichMongoCollection(Elixir.get[MongoDB].logs.getCollection("LogAccesses"))
    DBHelper.setExpireAtIndex(cltn, "expireAt", 0)
    cltn
  }
}
