/*
 * Lets a store's behaviour change without touching the store itself. Every method a subclass
 * leaves alone returns the base store's task or stream as it is, with no extra work around it.
 */
package ambience.module

import monix.eval.Task
import monix.reactive.Observable

import UserDB._

/**
 * Hands every call to base; subclasses override what they change.
 */
class WrappedUserDB(base: UserDB) extends UserDB {
  /**
   * The count is not adjusted, so a subclass that hides users in lookups has to override it too if
   * it wants the numbers to agree.
   */
  def getUserCount(): Task[Long] = base.getUserCount()
  def hasUserId(id: String): Task[Boolean] = base.hasUserId(id)
  /**
   * Lookups by name and by id forward separately, so overriding one does not change the other.
   */
  def getUserByName(name: String): Task[Option[User]] = base.getUserByName(name)
  def getUserById(id: String): Task[Option[User]] = base.getUserById(id)
  def addUser(name: String, privileges: Set[Privilege], password: String): Task[String] = base.addUser(name, privileges, password)
  def addAuthenticatedUser(name: String, roles: List[String]): Task[Either[String, User]] = base.addAuthenticatedUser(name, roles)
  def getPrivileges(): Observable[Privilege] = base.getPrivileges()
  def addPrivilege(name: String, desc: String): Task[Privilege] = base.addPrivilege(name, desc)
  /**
   * Lists pass straight through as well, so a filter applied in the lookups does not reach them
   * unless they are overridden.
   */
  def getUserIdNames(): Observable[UserIdName] = base.getUserIdNames()
  def getRoles(): Observable[Role] = base.getRoles()
  def getRoleIdNames(): Observable[RoleIdName] = base.getRoleIdNames()
  def getPrivilege(name: String): Task[Option[Privilege]] = base.getPrivilege(name)
  def getRoleByName(name: String): Task[Option[Role]] = base.getRoleByName(name)
  def getRoleById(id: String): Task[Option[Role]] = base.getRoleById(id)
  def getUserSetting(id: String, key: String): Task[Option[String]] = base.getUserSetting(id, key)
  def putUserSetting(id: String, key: String, value: String): Task[Unit] = base.putUserSetting(id, key, value)
  def removeUserSetting(id: String, key: String): Task[Unit] = base.removeUserSetting(id, key)
  def allowExtendedRoles: Boolean = base.allowExtendedRoles
}
