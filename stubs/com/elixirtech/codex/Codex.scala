// Stand-in for the maker's com.elixirtech.codex library: a document store with MongoDB's filter meaning.
package com.elixirtech.codex

import scala.jdk.CollectionConverters._

import com.elixirtech.mongodb.BsonETL
import com.mongodb.client.result.{DeleteResult, InsertOneResult, UpdateResult}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDateTime, BsonDocument, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

trait CodexDB {
  def getCodexCollection(name: String): Task[CodexCollection]
}

trait CodexCollection {
  def findO(filter: CodexFilter = CodexFilter.And()): Observable[Document]
  def insertOneT(doc: Document): Task[InsertOneResult]
  def updateOneT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult]
  def updateManyT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult]
  def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult]
  def deleteManyT(filter: CodexFilter): Task[DeleteResult]
}

sealed trait CodexFilter {
  def matches(doc: BsonDocument): Boolean
}

object CodexFilter {
  /** An array field is matched by any of its elements, as MongoDB does. */
  private def candidates(doc: BsonDocument, field: String): List[BsonValue] =
    BsonETL.get(doc, field).toList.flatMap {
      case a: BsonArray => a :: a.getValues.asScala.toList
      case v            => List(v)
    }

  private def compare(a: BsonValue, b: BsonValue): Option[Int] =
    if (a.isNumber && b.isNumber) Some(a.asNumber.doubleValue.compareTo(b.asNumber.doubleValue))
    else if (a.isDateTime && b.isDateTime) Some(a.asDateTime.getValue.compareTo(b.asDateTime.getValue))
    else if (a.isString && b.isString) Some(a.asString.getValue.compareTo(b.asString.getValue))
    else None

  final case class Eq(field: String, value: BsonValue) extends CodexFilter {
    def matches(doc: BsonDocument): Boolean =
      // A null value matches only a field stored as null, because a missing field gives no
      // candidates; MongoDB's equality with null also matches documents that lack the field.
      candidates(doc, field).exists(v => v == value || compare(v, value).contains(0))
  }

  /** Matches when no element equals the value, or the field is missing. */
  final case class Ne(field: String, value: BsonValue) extends CodexFilter {
    /**
     * With a null value this also matches documents without the field, whereas MongoDB's $ne with
     * null matches only documents where the field is present and not null.
     */
    def matches(doc: BsonDocument): Boolean = !Eq(field, value).matches(doc)
  }

  final case class Gt(field: String, value: BsonValue) extends CodexFilter {
    def matches(doc: BsonDocument): Boolean = candidates(doc, field).exists(v => compare(v, value).exists(_ > 0))
  }

  final case class Lte(field: String, value: BsonValue) extends CodexFilter {
    def matches(doc: BsonDocument): Boolean = candidates(doc, field).exists(v => compare(v, value).exists(_ <= 0))
  }

  final case class And(filters: CodexFilter*) extends CodexFilter {
    def matches(doc: BsonDocument): Boolean = filters.forall(_.matches(doc))
  }
}

sealed trait CodexUpdate {
  def apply(doc: BsonDocument): Unit
}

object CodexUpdate {
  /** The document that holds the last step of a dotted path, made where it is missing. */
  private def parent(doc: BsonDocument, field: String): (BsonDocument, String) = {
    val steps = field.split('.')
    val holder = steps.init.foldLeft(doc) { (d, key) =>
      if (!d.containsKey(key) || !d.get(key).isDocument) d.put(key, new BsonDocument)
      d.getDocument(key)
    }
    holder -> steps.last
  }

  final case class Set(field: String, value: BsonValue) extends CodexUpdate {
    def apply(doc: BsonDocument): Unit = {
      val (holder, key) = parent(doc, field)
      holder.put(key, value)
    }
  }

  final case class Unset(field: String) extends CodexUpdate {
    def apply(doc: BsonDocument): Unit = {
      val steps = field.split('.')
      val holder = if (steps.length == 1) Some(doc) else BsonETL.get(doc, steps.init.mkString("."))
      holder.collect { case d: BsonDocument => d.remove(steps.last) }
    }
  }

  final case class CurrentTimestamp(field: String) extends CodexUpdate {
    def apply(doc: BsonDocument): Unit = Set(field, new BsonDateTime(System.currentTimeMillis)).apply(doc)
  }
}
