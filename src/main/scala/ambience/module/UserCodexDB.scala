/*
 * Implements UserDB over three codex collections and builds users, roles and privileges with
 * UserMongoDB's builders. Each collection is looked up once through a memoized task that every
 * query reuses. Reads mostly skip documents flagged deleted. Ids arrive as hex strings, and a
 * string that is not an ObjectId gives the empty or false answer instead of a failure.
 */
package ambience
package module

import scala.util.{Failure, Success, Try}

import cats.data.EitherT
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.codex._
import com.elixirtech.mongodb.BsonETL
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.Document

/**
 * The jobs of UserMongoDB over the codex collections Users, Roles and Privileges, with the same
 * documents.
 */
class UserCodexDB(codexDB: CodexDB) extends UserDB with LoggingHelper2 {
  import UserDB._
  import UserMongoDB._

  /**
   * memoize runs each lookup once and shares its result, or its failure, with every later query.
   */
  val usersCltn:      Task[CodexCollection] = codexDB.getCodexCollection("Users").memoize
  val rolesCltn:      Task[CodexCollection] = codexDB.getCodexCollection("Roles").memoize
  val privilegesCltn: Task[CodexCollection] = codexDB.getCodexCollection("Privileges").memoize

  /**
   * These are the codex counterparts of AmbienceDB.IsEnabled and NotDeleted.
   */
  val IsEnabled:  CodexFilter = CodexFilter.Eq("enabled", BsonBoolean(true))
  val NotDeleted: CodexFilter = CodexFilter.Ne("deleted", BsonBoolean(true))

  private def findO(cltn: Task[CodexCollection], filter: CodexFilter): Observable[Document] =
    Observable.fromTask(cltn).flatMap(_.findO(filter))

  /**
   * Runs fn on each found document and keeps only the Some results, so a document that fn cannot
   * build is skipped.
   */
  private def build[A](cltn: Task[CodexCollection], filter: CodexFilter)(fn: Document => Option[A]): Observable[A] =
    findO(cltn, filter).flatMap(doc => Observable.fromIterable(fn(doc)))

  /**
   * Parses id as an ObjectId. A malformed id such as "abc" skips fn and yields otherwise.
   */
  private def withId[A](id: String, otherwise: A)(fn: BsonObjectId => Task[A]): Task[A] =
    Try(BsonObjectId(id)) match {
      case Success(oid) => fn(oid)
      case Failure(_)   => Task.now(otherwise)
    }

  private def byName(name: String): CodexFilter = CodexFilter.And(CodexFilter.Eq("name", BsonString(name)), NotDeleted)

  private def byId(oid: BsonObjectId): CodexFilter = CodexFilter.And(CodexFilter.Eq("_id", oid), NotDeleted)

  /**
   * Reads every non-deleted privilege and role, then the users matching filter, one after another.
   * assembleUser joins them into the optional User.
   */
  private def findUser(filter: CodexFilter): Task[Option[User]] = for {
    ps <- findO(privilegesCltn, NotDeleted).toListL
    rs <- findO(rolesCltn, NotDeleted).toListL
    us <- findO(usersCltn, filter).toListL
  } yield assembleUser(us, rs, ps)

  def getUserCount(): Task[Long] = findO(usersCltn, CodexFilter.And(IsEnabled, NotDeleted)).countL

  def hasUserId(id: String): Task[Boolean] =
    // True when a non-deleted user has this id; a malformed id gives false.
    withId(id, false)(oid => findO(usersCltn, byId(oid)).firstOptionL.map(_.isDefined))

  def getUserByName(name: String): Task[Option[User]] = findUser(byName(name))

  def getUserById(id: String): Task[Option[User]] = withId(id, Option.empty[User])(oid => findUser(byId(oid)))

  /**
   * Privileges whose id is not an ObjectId are dropped. The user starts enabled with no roles, and
   * the new id comes back as hex.
   */
  def addUser(name: String, privileges: Set[Privilege], password: String): Task[String] = {
    val objectId = new ObjectId
    val privilegeIds = privileges.flatMap(g => Try(BsonObjectId(g.id)).toOption).toSeq
    val userDoc = Document(
      "_id" -> objectId, "name" -> name, "enabled" -> true, "roles" -> new BsonArray, "privileges" -> BsonArray.fromIterable(privilegeIds)
    )
    usersCltn.flatMap(_.insertOneT(userDoc)).map(_ => objectId.toHexString)
  }

  /**
   * checkAlreadyExists, buildRoleIds and newUser can each end the chain with a Left. Otherwise the
   * user is inserted and read back by name, so the result holds the stored fields.
   */
  def addAuthenticatedUser(name: String, roles: List[String]): Task[Either[String, User]] = (for {
    alreadyUser <- EitherT.liftF[Task, String, Option[User]](getUserByName(name))
    _           <- EitherT(checkAlreadyExists(alreadyUser))
    // Maps role names to ids over the non-deleted roles; when two roles share a name, the later
    // one wins.
    roleMap     <- EitherT.liftF(getRoleIdNames().toListL.map(_.map(r => r.name -> r.id).toMap))
    roleIds     <- EitherT(buildRoleIds(roleMap, roles))
    userDoc     <- EitherT(newUser(new ObjectId, name, roleIds))
    _           <- EitherT.liftF(usersCltn.flatMap(_.insertOneT(userDoc)))
    optUser     <- EitherT.liftF(getUserByName(name))
    ret         <- EitherT.fromEither[Task](optUser.toRight("Cannot add authenticated user"))
  } yield ret).value

  def getPrivileges(): Observable[Privilege] = build(privilegesCltn, NotDeleted)(buildPrivilege)

  def addPrivilege(name: String, desc: String): Task[Privilege] = {
    val objectId = new ObjectId
    privilegesCltn.flatMap(_.insertOneT(Document("_id" -> objectId, "name" -> name, "description" -> desc)))
      .map(_ => Privilege(objectId.toHexString, name, desc))
  }

  def getUserIdNames(): Observable[UserIdName] = build(usersCltn, NotDeleted)(buildUserIdName)

  def getRoles(): Observable[Role] = build(rolesCltn, NotDeleted)(buildRole)

  def getRoleIdNames(): Observable[RoleIdName] = build(rolesCltn, NotDeleted)(buildRoleIdName)

  /**
   * Returns the first non-deleted privilege with this name; any further matches are ignored.
   */
  def getPrivilege(name: String): Task[Option[Privilege]] = build(privilegesCltn, byName(name))(buildPrivilege).firstOptionL

  def getRoleByName(name: String): Task[Option[Role]] = build(rolesCltn, byName(name))(buildRole).firstOptionL

  def getRoleById(id: String): Task[Option[Role]] =
    withId(id, Option.empty[Role])(oid => build(rolesCltn, byId(oid))(buildRole).firstOptionL)

  /**
   * Reads "settings." + key from the user. A missing user or key, or a value that is not a string,
   * gives None. This filter has no NotDeleted, so deleted users are read too.
   */
  def getUserSetting(id: String, key: String): Task[Option[String]] =
    withId(id, Option.empty[String]) { oid =>
      findO(usersCltn, CodexFilter.Eq("_id", oid)).firstOptionL.map {
        _.flatMap(doc => BsonETL.get(doc, "settings." + key)).collect { case v: BsonString => v.getValue }
      }
    }

  /**
   * Stored under "settings." + key, the same path that getUserSetting reads.
   */
  def putUserSetting(id: String, key: String, value: String): Task[Unit] = updateUser(id, CodexUpdate.Set("settings." + key, BsonString(value)))

  def removeUserSetting(id: String, key: String): Task[Unit] = updateUser(id, CodexUpdate.Unset("settings." + key))

  /**
   * A malformed id updates nothing and still succeeds.
   */
  private def updateUser(id: String, update: CodexUpdate): Task[Unit] =
    withId(id, ())(oid => usersCltn.flatMap(_.updateOneT(CodexFilter.Eq("_id", oid), update)).map(_ => ()))

  def allowExtendedRoles: Boolean = true
}
