/*
 * Defines the storage contract for users, roles, privileges and per-user settings, plus the value
 * types that pass through it. Single results come back as tasks and lists as observables.
 */
package ambience.module

import monix.eval.Task
import monix.reactive.Observable

import UserDB._

/**
 * Main picks the MongoDB or the codex implementation by run mode, and WrappedUserDB can sit on top
 * of any of them.
 */
trait UserDB {
  def getUserCount(): Task[Long]
  def hasUserId(id: String): Task[Boolean]
  def getUserByName(name: String): Task[Option[User]]
  def getUserById(id: String): Task[Option[User]]
  def addUser(name: String, privileges: Set[Privilege], password: String): Task[String]
  /**
   * The Left holds the refusal text, as "Maintenance Mode" does while maintenance is on.
   */
  def addAuthenticatedUser(name: String, roles: List[String]): Task[Either[String, User]]
  def getPrivileges(): Observable[Privilege]
  def addPrivilege(name: String, desc: String): Task[Privilege]
  def getUserIdNames(): Observable[UserIdName]
  def getRoles(): Observable[Role]
  def getRoleIdNames(): Observable[RoleIdName]
  def getPrivilege(name: String): Task[Option[Privilege]]
  def getRoleByName(name: String): Task[Option[Role]]
  def getRoleById(id: String): Task[Option[Role]]
  def getUserSetting(id: String, key: String): Task[Option[String]]
  def putUserSetting(id: String, key: String, value: String): Task[Unit]
  def removeUserSetting(id: String, key: String): Task[Unit]
  def allowExtendedRoles: Boolean
}

object UserDB {
  /** privileges holds the names of the user's own privileges and those of its enabled roles. */
  final case class User(id: String, name: String, email: String, roles: Set[RoleIdName], privileges: Set[String], enabled: Boolean)

  final case class Privilege(id: String, name: String, description: String)

  /**
   * privilegeIds holds privilege ids, while User.privileges holds names.
   */
  final case class Role(id: String, name: String, description: String, privilegeIds: Set[String], enabled: Boolean) {
    /**
     * Drops description and privilegeIds, keeping only what the role lists need.
     */
    def toIdName: RoleIdName = RoleIdName(id, name, enabled)
  }

  final case class RoleIdName(id: String, name: String, enabled: Boolean)

  final case class UserIdName(id: String, name: String, enabled: Boolean)
}
