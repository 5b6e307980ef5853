// Stand-in for the maker's com.elixirtech.mongodb library, over the MongoDB Scala driver.
package com.elixirtech.mongodb

import com.typesafe.config.Config
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.{Document, MongoClient, MongoCollection, MongoDatabase}
import org.mongodb.scala.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.result.{InsertOneResult, UpdateResult}

class MongoDB(config: Config) {
  val client: MongoClient = MongoClient(config.getString("ambience.mongodb.uri"))
  val database: MongoDatabase = client.getDatabase(config.getString("ambience.mongodb.database"))
  val logs: MongoDatabase = client.getDatabase(config.getString("ambience.mongodb.logs"))

  def ping(): Task[Document] =
    Task.fromReactivePublisher(database.runCommand(Document("ping" -> 1))).map(_.getOrElse(Document()))
}

final case class FindOptions(projection: Option[Bson] = None)

object FindOptions {
  def projections(projection: Bson): FindOptions = FindOptions(Some(projection))
}

class RichMongoCollection(val collection: MongoCollection[Document]) {
  def insertOneT(doc: Document): Task[InsertOneResult] =
    Task.fromReactivePublisher(collection.insertOne(doc)).map(_.get)

  def updateOneT(filter: Bson, update: Bson): Task[UpdateResult] =
    Task.fromReactivePublisher(collection.updateOne(filter, update)).map(_.get)

  def countDocumentsT(filter: Bson): Task[Long] =
    Task.fromReactivePublisher(collection.countDocuments(filter)).map(_.get)

  def findO(filter: Bson, options: FindOptions = FindOptions()): Observable[Document] =
    Observable.fromReactivePublisher(options.projection.foldLeft(collection.find(filter))(_.projection(_)))
}

extension (database: MongoDatabase)
  def getRichCollection(name: String): RichMongoCollection = new RichMongoCollection(database.getCollection(name))

object BsonETL {
  /** The value at a dotted path such as "a.b.c", where each step but the last is a document. */
  def get(doc: Document, path: String): Option[BsonValue] = get(doc.toBsonDocument, path)

  def get(doc: BsonDocument, path: String): Option[BsonValue] =
    path.split('.').foldLeft(Option[BsonValue](doc)) {
      case (Some(d: BsonDocument), key) => Option(d.get(key))
      case _                            => None
    }
}
