/*
 * Wraps a UserDB so that, while maintenance mode is on, lookups hide users without the
 * "mod-maintainer" privilege and adding authenticated users is refused.
 */
package ambience
package module

import ambience.module.UserDB.User
import com.elixirtech.arch.LoggingHelper2
import monix.eval.Task

class MaintainableUserDB(base: UserDB) extends WrappedUserDB(base) with LoggingHelper2 {
	
	override def getUserByName(name: String): Task[Option[User]] =
		super.getUserByName(name).map {
			case Some(user) => constrain(user)
			case None => None
		}
	
	override def getUserById(id: String): Task[Option[User]] =
		super.getUserById(id).map {
			case Some(user) => constrain(user)
			case None => None
		}
	
	override def addAuthenticatedUser(name: String, roles: List[String]):
				Task[Either[String, User]] = {
		if (MaintenanceMode.isEnabled) {
			Task.now(Left("Maintenance Mode"))
		} else {
			super.addAuthenticatedUser(name, roles)
		}
	}
	
	/**
	 * Callers cannot tell a filtered-out user from a missing one. The mode is checked on every
	 * lookup rather than cached.
	 */
	def constrain(user: User): Option[User] = {
		if (MaintenanceMode.isEnabled) {
			if (user.privileges.contains("mod-maintainer")) {
				Some(user)
			} else {
				log.warn(s"User ${user.name} denied access during maintenance mode")
				None
			}
		} else {
			Some(user)
		}
	}
}
