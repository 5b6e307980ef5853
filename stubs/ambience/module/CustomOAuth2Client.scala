// Stand-in for the sign-in service: the user's name comes from "Authorization: Bearer <name>" and
// the user from the program's UserDB, with no token check.
package ambience.module

import com.elixirtech.gravity.Gravity._
import com.elixirtech.gravity.GravityRequest
import monix.eval.Task

import UserDB.User

class CustomOAuth2Client(userDB: UserDB) {
  private val Bearer = "Bearer "

  def userOf(request: GravityRequest): Task[Option[User]] =
    request.headers.get("Authorization").filter(_.startsWith(Bearer)).map(_.stripPrefix(Bearer).trim) match {
      case Some(name) if name.nonEmpty => userDB.getUserByName(name)
      case _                           => Task.now(None)
    }

  /** fn's handler for a known user, who is then written to the access log; 401 without one. */
  def approveWithUser(fn: User => Handler): Handler = request =>
    userOf(request).flatMap {
      case Some(user) => AccessLogging.logUser(request, user.name).flatMap(_ => fn(user)(request))
      case None       => Task.now(textResponse(Status.Unauthorized, "Unauthorized"))
    }

  def optAuthenticated(fn: Option[User] => Handler): Handler = request =>
    userOf(request).flatMap(user => fn(user)(request))
}
