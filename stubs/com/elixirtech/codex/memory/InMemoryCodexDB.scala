// Stand-in for the maker's com.elixirtech.codex.memory: the codex store kept in memory, in insertion order.
package com.elixirtech.codex.memory

import java.util.concurrent.ConcurrentHashMap

import scala.collection.mutable.ArrayBuffer

import com.elixirtech.codex.{CodexCollection, CodexDB, CodexFilter, CodexUpdate}
import com.mongodb.client.result.{DeleteResult, InsertOneResult, UpdateResult}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDocument, BsonObjectId}
import org.mongodb.scala.bson.collection.immutable.Document

class InMemoryCodexDB extends CodexDB {
  private val collections = new ConcurrentHashMap[String, InMemoryCodexCollection]()

  def getCodexCollection(name: String): Task[CodexCollection] =
    Task(collections.computeIfAbsent(name, _ => new InMemoryCodexCollection))
}

class InMemoryCodexCollection extends CodexCollection {
  private val docs = ArrayBuffer.empty[BsonDocument]

  private def locked[A](fn: => A): Task[A] = Task(docs.synchronized(fn))

  private def update(filter: CodexFilter, update: CodexUpdate, limit: Int): UpdateResult = {
    val matched = docs.filter(filter.matches).take(limit)
    val modified = matched.count { doc =>
      val before = doc.clone()
      update(doc)
      before != doc
    }
    UpdateResult.acknowledged(matched.size, java.lang.Long.valueOf(modified), null)
  }

  def findO(filter: CodexFilter): Observable[Document] =
    Observable.fromTask(locked(docs.filter(filter.matches).map(d => Document(d.clone())).toList)).flatMap(Observable.fromIterable)

  def insertOneT(doc: Document): Task[InsertOneResult] = locked {
    val stored = doc.toBsonDocument.clone()
    if (!stored.containsKey("_id")) stored.put("_id", new BsonObjectId)
    docs += stored
    InsertOneResult.acknowledged(stored.get("_id"))
  }

  def updateOneT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult] = locked(this.update(filter, update, 1))

  def updateManyT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult] = locked(this.update(filter, update, Int.MaxValue))

  def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] = locked {
    docs.indexWhere(filter.matches) match {
      case -1 =>
        docs += doc.toBsonDocument.clone()
        UpdateResult.acknowledged(0, java.lang.Long.valueOf(0), doc.toBsonDocument.get("_id"))
      case ix =>
        docs(ix) = doc.toBsonDocument.clone()
        UpdateResult.acknowledged(1, java.lang.Long.valueOf(1), null)
    }
  }

  def deleteManyT(filter: CodexFilter): Task[DeleteResult] = locked {
    val before = docs.size
    docs.filterInPlace(d => !filter.matches(d))
    DeleteResult.acknowledged(before - docs.size)
  }
}
