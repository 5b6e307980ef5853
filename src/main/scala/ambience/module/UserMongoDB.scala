/*
 * Implements the UserDB store for users, roles and privileges over three MongoDB collections,
 * returning monix Tasks for single results and Observables for streams. Most reads add the
 * NotDeleted filter. User lookups load every non-deleted privilege and role, then the matching
 * user documents, and fold them in memory through assembleUser into a User whose privilege names
 * merge direct grants with those of its enabled roles. String ids are parsed into BsonObjectId
 * with Try, and an unparsable id yields None, false, an empty stream or a no-op instead of an
 * error. The companion object holds the document builders and the Either-returning steps chained
 * by addAuthenticatedUser.
 */
package ambience.module

import scala.util.{Failure, Success, Try}

import cats.data._
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.mongodb._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Projections
import org.mongodb.scala.Document

//=====================================================================================
class UserMongoDB(mongoDB: MongoDB) extends UserDB with LoggingHelper2
{
  import AmbienceDB._
  import UserDB._
  import UserMongoDB._
  import org.mongodb.scala.bson._
  import BsonETL._

  /**
   * Each collection handle is fetched once per instance and shared by every method; user documents
   * point at roles and privileges by ObjectId in their roles and privileges arrays, and role
   * documents point at privileges the same way.
   */
  val usersCltn:      RichMongoCollection = mongoDB.database.getRichCollection("Users")
  val rolesCltn:      RichMongoCollection = mongoDB.database.getRichCollection("Roles")
  val privilegesCltn: RichMongoCollection = mongoDB.database.getRichCollection("Privileges")

  /**
   * Requires both IsEnabled and NotDeleted, so disabled users are not counted, although
   * getUserIdNames still lists them.
   */
  override
  def getUserCount() : Task[Long] = usersCltn.countDocumentsT(and(IsEnabled, NotDeleted))

//-------------------------------------------------------------------------------------
//    U S E R   A C C E S S   O P E R A T I O N S
//-------------------------------------------------------------------------------------
override
def hasUserId(id: String): Task[Boolean] = Try(BsonObjectId(id)) match {
    // A malformed hex id fails in the Try and answers false without a query; a well-formed id
    // answers true when a non-deleted user with that _id exists, whatever its enabled flag.
    case Success(oid) => usersCltn.findO(and(NotDeleted, org.mongodb.scala.model.Filters.eq("_id", oid))).firstOptionL.map(_.isDefined)
    case Failure(_)   => Task.now(false)
}

//-------------------------------------------------------------------------------------

override
def getUserByName(name: String): Task[Option[User]] = for {
    // All non-deleted privileges and roles are loaded in full on every lookup, because
    // assembleUser resolves the user's id references against them in memory; the three queries run
    // one after another.
    ps <- privilegesCltn.findO(NotDeleted).toListL
    rs <- rolesCltn.findO(NotDeleted).toListL
    // If several non-deleted users share the name, assembleUser uses only the first document
    // returned.
    us <- usersCltn.findO(and(org.mongodb.scala.model.Filters.eq("name", name), NotDeleted)).toListL
} yield assembleUser(us, rs, ps)

//-------------------------------------------------------------------------------------

override
def getUserById(id: String): Task[Option[User]] = Try(BsonObjectId(id)) match {
    case Success(uId) => for {
        ps <- privilegesCltn.findO(NotDeleted).toListL
        rs <- rolesCltn.findO(NotDeleted).toListL
        us <- usersCltn.findO(and(org.mongodb.scala.model.Filters.eq("_id", uId), NotDeleted)).toListL
    } yield assembleUser(us, rs, ps)
    // An id that is not valid ObjectId hex returns None without touching the database.
    case Failure(_)   => Task.now( None )
}

//-------------------------------------------------------------------------------------

override
def addUser(name: String, privileges: Set[Privilege], password: String): Task[String] = {
    // Privileges whose id is not valid ObjectId hex are dropped from the stored array; the user
    // starts enabled with an empty roles array, and the generated id's hex is returned only after
    // the insert succeeds.
    val objectId = new ObjectId
    val bsonPrivileges = BsonArray.fromIterable(
        privileges.flatMap(g => Try(BsonObjectId(g.id)).toOption).toSeq
    )
    val userDoc = Document(
        "_id" -> objectId, "name" -> name, "enabled" -> true, "roles" -> new BsonArray, "privileges" -> bsonPrivileges
    )
    usersCltn.insertOneT(userDoc).map(_ => objectId.toHexString)
}

//-------------------------------------------------------------------------------------

def addAuthenticatedUser(
    name: String, roles: List[String]
): Task[Either[String, User]] = {

    // Lifts a Task with no business error into the Either shape EitherT needs, so the
    // for-comprehension below stops at the first Left.
    def rightTask[A](fn: => Task[A]): Task[Either[String, A]] =
        fn.map(ret => Right[String, A](ret))

    (for {
        // An existing user of this name, enabled or not, ends the chain with the
        // checkAlreadyExists message before any id is made or anything is inserted.
        alreadyUser <- EitherT(rightTask(getUserByName(name)))
        _           <- EitherT(checkAlreadyExists(alreadyUser))
        objectId    <- EitherT(Task( Right[String, ObjectId](new ObjectId) ))
        // Maps role name to hex id; if two roles share a name, toMap keeps the last. Requested
        // names not in the map are dropped by buildRoleIds, so the user may get fewer roles than
        // asked for.
        roleMap     <- EitherT(rightTask(getRoleIdNames().toListL.map(_.map(r => r.name -> r.id).toMap)))
        roleIds     <- EitherT(buildRoleIds(roleMap, roles))
        userDoc     <- EitherT(newUser(objectId, name, roleIds))
        _           <- EitherT(rightTask(usersCltn.insertOneT(userDoc)))
        // The stored user is read back and assembled; if that read finds nothing, the chain ends
        // with the Left message below.
        optUser     <- EitherT(rightTask(getUserByName(name)))
        ret         <- EitherT(Task( optUser.toRight("Cannot add authenticated user") ))
    } yield ret).value
}

def setUserEmail(name: String, email: String): Task[Unit] = {
    // The ne on email makes the update match nothing when the address is already this value, and
    // IsEnabled limits it to enabled users; updateOne changes at most one document even if names
    // repeat.
    val filter = and(
        org.mongodb.scala.model.Filters.eq("name",    BsonString(name)),
        org.mongodb.scala.model.Filters.ne("email",   BsonString(email)),
        IsEnabled,
        NotDeleted
    )
    val update = org.mongodb.scala.model.Updates.set("email", BsonString(email))
    usersCltn.updateOneT(filter, update).map(_ => ())
}

//-------------------------------------------------------------------------------------

def setUserPrivileges(userId: String, privileges: Set[Privilege]): Task[Unit] = {
    // Invalid privilege ids are dropped, and the set call replaces the user's whole privileges
    // array.
    val ps: Set[BsonObjectId] = privileges.flatMap(p => Try(BsonObjectId(p.id)).toOption)
    Try(BsonObjectId(userId)).map { objectId =>
        val filter = org.mongodb.scala.model.Filters.eq("_id", objectId)
        val update = org.mongodb.scala.model.Updates.set("privileges", BsonArray.fromIterable(ps))
        usersCltn.updateOneT(filter, update).map(_ => ())
    }.getOrElse {
        // An invalid user id is logged and treated as a no-op, so callers see success.
        log.error(s"setUserPrivileges invalid userId: $userId")
        Task.unit
    }
}

//-------------------------------------------------------------------------------------

//-------------------------------------------------------------------------------------
//    P R I V I L E G E   O P E R A T I O N S
//-------------------------------------------------------------------------------------

override
def getPrivileges(): Observable[Privilege] =
    // Documents missing _id, name or description make buildPrivilege return None and are left out
    // of the stream.
    privilegesCltn.findO(NotDeleted) flatMap { doc => Observable.fromIterable( buildPrivilege(doc) ) }

//-------------------------------------------------------------------------------------

override
def addPrivilege(name: String, desc: String): Task[Privilege] = {
    // The returned Privilege is built from the arguments rather than re-read, and is produced only
    // after the insert completes.
    val objectId = new ObjectId
    privilegesCltn.insertOneT(
        Document("_id" -> objectId, "name" -> name, "description" -> desc)
    ).map(_ => Privilege(objectId.toHexString, name, desc))
}

//-------------------------------------------------------------------------------------

//-------------------------------------------------------------------------------------
//    U S E R   O P E R A T I O N S
//-------------------------------------------------------------------------------------

override
def getUserIdNames(): Observable[UserIdName] = {
    // The projection keeps just the fields buildUserIdName reads; disabled users are included, but
    // a user with no enabled field is skipped.
    val options = FindOptions.projections(Projections.include("_id", "name", "enabled"))
    usersCltn.findO(NotDeleted, options) flatMap { doc => Observable.fromIterable( buildUserIdName(doc) ) }
}

//-------------------------------------------------------------------------------------
//    R O L E   A C C E S S   O P E R A T I O N S
//-------------------------------------------------------------------------------------

override
def getRoles(): Observable[Role] =
    // Roles lacking _id, name, description or a privileges array are skipped by buildRole.
    rolesCltn.findO(NotDeleted) flatMap { doc => Observable.fromIterable( buildRole(doc) ) }

//-------------------------------------------------------------------------------------

override
def getRoleIdNames(): Observable[RoleIdName] = {
    // Unlike users, a role with no enabled field is kept and reported as enabled by
    // buildRoleIdName.
    val options = FindOptions.projections(Projections.include("_id", "name", "enabled"))
    rolesCltn.findO(NotDeleted, options) flatMap { doc => Observable.fromIterable( buildRoleIdName(doc) ) }
}

//-------------------------------------------------------------------------------------

override
def getPrivilege(name: String): Task[Option[Privilege]] = {
    val filter = and(
        org.mongodb.scala.model.Filters.eq("name",   BsonString(name)),
        NotDeleted
    )
    // Only the first document that builds into a Privilege is returned; later matches are ignored.
    privilegesCltn.findO(filter).flatMap { doc => Observable.fromIterable( buildPrivilege(doc) ) }.firstOptionL
}

//-------------------------------------------------------------------------------------

override
def getRoleByName(name: String): Task[Option[Role]] = {
    val filter = and(
        org.mongodb.scala.model.Filters.eq("name",   BsonString(name)),
        NotDeleted
    )
    rolesCltn.findO(filter).flatMap { doc => Observable.fromIterable(buildRole(doc)) }.firstOptionL
}

//-------------------------------------------------------------------------------------

override
def getRoleById(id: String): Task[Option[Role]] = Try(BsonObjectId(id)) match {
    case Success(oid) =>
        val filter = and(org.mongodb.scala.model.Filters.eq("_id", oid), NotDeleted)
        rolesCltn.findO(filter).flatMap { doc => Observable.fromIterable( buildRole(doc) ) }.firstOptionL
    case Failure(_)   =>
        Task.now( None )
}

//-------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------

def privilegeId(p: String): Observable[BsonObjectId] = {
    val filter = and(
        org.mongodb.scala.model.Filters.eq("name",   BsonString(p)),
        NotDeleted
    )
    // A name can match several privilege documents, so this may emit several ids or none.
    privilegesCltn.findO(filter) flatMap { doc => Observable.fromIterable(doc.get[BsonObjectId]("_id")) }
}

//-------------------------------------------------------------------------------------

def usersWithRolePrivilege(pId: BsonObjectId): Observable[UserIdName] =
    // A user holding two matching roles is emitted once per role; getUsersWithPrivilege
    // deduplicates the combined result.
    rolesWithPrivilege(pId).flatMap{role => usersWithRole(role)}

def rolesWithPrivilege(p: BsonObjectId): Observable[BsonObjectId] =
    // An equality filter on an array field matches documents whose array contains the value.
    // As in assembleUser, deleted and disabled roles grant nothing; a missing enabled means enabled.
    rolesCltn.findO(and(BsonDocument("privileges" -> p), NotDeleted, org.mongodb.scala.model.Filters.ne("enabled", false)))
        .flatMap(doc => Observable.fromIterable(doc.get[BsonObjectId]("_id")))

def usersWithDirectPrivilege(pid: BsonObjectId): Observable[UserIdName] =
    // Matches direct grants only and does not check the user's enabled flag, so disabled users are
    // emitted too.
    usersCltn.findO(and(BsonDocument("privileges" -> pid), NotDeleted))
        .flatMap(doc => Observable.fromIterable(buildUserIdName(doc)))

def usersWithRole(rid: BsonObjectId): Observable[UserIdName] =
    usersCltn.findO(and(BsonDocument("roles" -> rid), NotDeleted))
        .flatMap(doc => Observable.fromIterable(buildUserIdName(doc)))

//-------------------------------------------------------------------------------------
// direct requires a privilegeId, indirect requires a role list from rolesWithPrivilege

def getUsersWithPrivilege(p: Privilege): Observable[UserIdName] =
    Try(BsonObjectId(p.id)) match {
        case Success(pId) =>

            // Both streams are collected into one list and deduplicated, so nothing is emitted
            // until both queries finish; a user holding the privilege directly and through one
            // role appears twice before distinct and once after.
            val all = (usersWithRolePrivilege(pId) ++ usersWithDirectPrivilege(pId)).toListL.map(_.distinct)

            Observable.fromTask(all).flatMap(list => Observable.fromIterable(list))
        case Failure(_) =>
            Observable.empty
    }

//-------------------------------------------------------------------------------------

def getUsersWithRole(r: Role): Observable[UserIdName] =
    Try(BsonObjectId(r.id)) match {
        case Success(rId) =>
            usersWithRole(rId)
        case Failure(_) =>
            Observable.empty
    }

//-------------------------------------------------------------------------------------

override
def getUserSetting(id: String, key: String): Task[Option[String]] =
    Try(BsonObjectId(id)) match {
        case Success(uId) => (for {
            // The user is found by _id without NotDeleted, and the collect turns any setting value
            // that is not a BsonString into None.
            doc   <- OptionT(usersCltn.findO(org.mongodb.scala.model.Filters.eq("_id", uId)).firstOptionL)
            value <- OptionT(Task(get(doc, "settings." + key) collect {
                case v: BsonString => v.getValue }))
        } yield value).value
        case Failure(_) => Task.now( None )
    }

//-------------------------------------------------------------------------------------

override
def putUserSetting(id: String, key: String, value: String): Task[Unit] =
    Try(BsonObjectId(id)) match {
        case Success(uId) =>
            // The key is appended with MongoDB dot notation under settings, so a key containing
            // dots writes a nested field; no document is created if the id matches no user.
            val update = org.mongodb.scala.model.Updates.set("settings." + key, BsonString(value))
            usersCltn.updateOneT(org.mongodb.scala.model.Filters.eq("_id", uId), update).map(_ => ())
        case Failure(_) => Task.unit
    }

//-------------------------------------------------------------------------------------

override
def removeUserSetting(id: String, key: String): Task[Unit] =
    Try(BsonObjectId(id)) match {
        case Success(uId) =>
            // Unsetting a key that is not present leaves the document unchanged and still
            // completes normally.
            val update = org.mongodb.scala.model.Updates.unset("settings." + key)
            usersCltn.updateOneT(org.mongodb.scala.model.Filters.eq("_id", uId), update).map(_ => ())
        case Failure(_) => Task.unit
    }

//-------------------------------------------------------------------------------------

override
def allowExtendedRoles: Boolean = true

//-------------------------------------------------------------------------------------

}

//=====================================================================================
object UserMongoDB
{
  import UserDB._
  import scala.jdk.CollectionConverters._
  import org.mongodb.scala.bson._

/**
 * Any existing user is a Left, with its enabled flag in the message; only None lets the chain
 * continue.
 */
def checkAlreadyExists(maybeUser: Option[User]): Task[Either[String, Unit]] = Task {
    maybeUser match {
        case Some(user) =>
            Left(s"User is already defined, but not available (enabled=${user.enabled})")
        case None       =>
            Right(())
    }
}

/**
 * Always a Right; unknown names and unparsable ids are dropped. Example: allRoles mapping admin to
 * a valid id and roles List(admin, ghost) yield a one-element list holding admin's id.
 */
def buildRoleIds(allRoles: Map[String, String], roles: List[String]): Task[Either[String, List[BsonObjectId]]] = Task {
    Right[String, List[BsonObjectId]](roles.flatMap(
        allRoles.get
    ).flatMap(
        s => Try(BsonObjectId(s)).toOption
    ))
}

/**
 * Always a Right, wrapped only so it fits the EitherT chain; the user starts enabled with an empty
 * privileges array.
 */
def newUser(
    objectId: ObjectId, name: String, roleIds: List[BsonObjectId]
): Task[Either[String, Document]] = Task { Right[String, Document] (
    Document(
        "_id" -> objectId, "name" -> name, "enabled" -> true, "roles" -> BsonArray.fromIterable(roleIds),
        "privileges" -> new BsonArray
    )
)}

//-------------------------------------------------------------------------------------

def assembleUser(us: Seq[Document], rs:Seq[Document], ps: Seq[Document]): Option[User] = {
    // Privileges and roles are indexed by hex id; references to ids absent from these maps, such
    // as deleted or unbuildable documents, contribute nothing.
    val privilegeMap: Map[String, Privilege] = ps.flatMap(buildPrivilege).map(g => g.id -> g).toMap
    val roleMap: Map[String, Role]           = rs.flatMap(buildRole).map(r => r.id -> r).toMap

    for {
        // Only the first user document is used; a missing _id, name or enabled field makes the
        // whole result None, while a missing email becomes an empty string.
        doc           <- us.headOption
        id            <- doc.get("_id").map(oidString)
        name          <- doc.get[BsonString]("name").map(_.getValue)
        email          = doc.get[BsonString]("email").map(_.getValue).getOrElse("")
        // Missing roles or privileges arrays become empty sets, but asArray and asObjectId throw
        // if the field or an element has another BSON type.
        privileges     = doc.get("privileges").map(_.asArray().getValues.asScala.map(oidString).toSet).getOrElse(Set.empty[String])
        enabled       <- doc.get[BsonBoolean]("enabled").map(_.getValue)
        directPrivileges = privileges.flatMap(pid => privilegeMap.get(pid)).map(_.name)
        roleIds        = doc.get("roles").map(_.asArray().getValues.asScala.map(oidString).toSet).getOrElse(Set.empty[String])
        fullRoles      = roleIds.flatMap(rid => roleMap.get(rid))
        // Only enabled roles contribute privileges, yet disabled roles still appear in the role
        // list. Example: R1 enabled granting P1, R2 disabled granting P2, and direct P3 give
        // privilege names P1 and P3 and roles R1 and R2.
        rolePrivileges = fullRoles.filter(_.enabled).flatMap(_.privilegeIds).flatMap(pid => privilegeMap.get(pid)).map(_.name)

    } yield User(id, name, email, fullRoles.map(_.toIdName), rolePrivileges ++ directPrivileges, enabled)
}

//-------------------------------------------------------------------------------------

def buildPrivilege(doc: Document): Option[Privilege] = for {
    // All three fields must be present with these types, or the document yields None.
    id           <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
    name         <- doc.get[BsonString]("name").map(_.getValue)
    desc         <- doc.get[BsonString]("description").map(_.getValue)
} yield Privilege(id, name, desc)

//-------------------------------------------------------------------------------------

private def oidString(bson: BsonValue): String = bson.asObjectId().getValue.toHexString

//-------------------------------------------------------------------------------------

def buildUserIdName(doc: Document): Option[UserIdName] = for {
    id   <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
    name <- doc.get[BsonString]("name").map(_.getValue)
    // The enabled field is required here, unlike buildRole and buildRoleIdName, which default it.
    enabled <- doc.get[BsonBoolean]("enabled").map(_.getValue)
} yield UserIdName(id, name, enabled)

//-------------------------------------------------------------------------------------

def buildRole(doc: Document): Option[Role] = {

    for {
        id <- doc.get("_id").map(_.asObjectId().getValue.toHexString)
        name <- doc.get("name").map(_.asString().getValue)
        desc <- doc.get("description").map(_.asString().getValue)
        // A role with no privileges array yields None, and each array entry must be an ObjectId or
        // oidString throws.
        privileges <- doc.get[BsonArray]("privileges").map(_.getValues.asScala.map(oidString))
        // forall on a missing field gives true, so a role without enabled counts as enabled; a
        // stored false disables it.
        enabled = doc.get[BsonBoolean]("enabled").forall(_.getValue)
    } yield Role(id, name, desc, privileges.toSet, enabled)
}

//-------------------------------------------------------------------------------------

def buildRoleIdName(doc: Document): Option[RoleIdName] = for {
    id   <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
    name <- doc.get[BsonString]("name").map(_.getValue)
    // A role without an enabled field is reported as enabled, the same default buildRole uses.
    enabled = doc.get[BsonBoolean]("enabled").forall(_.getValue)
} yield RoleIdName(id, name, enabled)

//-------------------------------------------------------------------------------------

}
