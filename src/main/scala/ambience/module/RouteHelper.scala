/*
 * Builds Gravity request handlers that serve per-directory index HTML and JS templates, filling
 * their placeholders through a chain of string lookups. Each chain tries I18N text for the
 * request's Accept-Language, then ElxParameters values for the user, then a logging fallback, with
 * any caller extras tried first. The with* methods wrap handlers in OAuth2 approval so a user
 * exists before a lookup is built.
 */
package ambience.module

import ambience.framework.{HtmlResponseBuilder, JSResponseBuilder}
import ambience.module.UserDB.User
import com.elixirtech.arch.{Elixir, LoggingHelper2}
import com.elixirtech.gravity.Gravity.Handler
import com.elixirtech.gravity.{Gravity, GravityRequest}
import com.elixirtech.webserver.{Avatar, CodeLoader, I18N}
import monix.eval.Task

object RouteHelper extends LoggingHelper2 {
  /**
   * Fetched from Elixir on first access rather than when the object initializes.
   */
  lazy val projectConfig = Elixir.get[ProjectConfig]
  lazy val oAuth2Client = Elixir.get[CustomOAuth2Client]
  lazy val webReply = Elixir.get[com.elixirtech.webserver.WebReply]
  lazy val avatar = new Avatar(projectConfig)

  // Last-resort lookup: logs the missing key and never matches
  val notFound: PartialFunction[String, String] = {
    new PartialFunction[String, String]() {
      // Because this logs, every definedness check on a chain for an unknown key writes an error
      // line, not only calls to apply.
      def isDefinedAt(s: String): Boolean = {
        log.error(s"Not Defined: $s")
        false
      }
      def apply(s: String): String = ""
    }
  }

  /**
   * Builds the chain for a request already in hand; the curried overload below builds it inside
   * the handler instead.
   */
  def lookup(codeLoader: CodeLoader, user: User, request: GravityRequest): PartialFunction[String, String] = {
    val acceptLanguage = I18N.getAcceptLanguage(request)
    I18N.lookup(acceptLanguage) orElse
      ElxParameters.lookup(projectConfig, user, avatar, codeLoader, acceptLanguage) orElse
      notFound
  }

  /**
   * The chain is rebuilt per request so its language matches that request; fn receives it, and the
   * handler fn returns runs on the same request.
   */
  def lookup(codeLoader: CodeLoader, user: User)(fn: (PartialFunction[String, String]) => Handler): Handler = {
    (request: GravityRequest) =>  {
      val acceptLanguage = I18N.getAcceptLanguage(request)
      val pf = I18N.lookup(acceptLanguage) orElse
        ElxParameters.lookup(projectConfig, user, avatar, codeLoader, acceptLanguage) orElse
        notFound
        fn(pf)(request)
    }
  }

  def buildIndexHtml(dir: String)(lookup: PartialFunction[String, String]): Handler = {
    (request: GravityRequest) =>
      val language = I18N.getAcceptLanguage(request)
      // Reads dir/_index.html, e.g. "admin/_index.html", in the request's language; if buildHtml
      // yields nothing, the reply is Gravity's not-found response.
      Task(webReply.buildHtml(s"$dir/_index.html",
        language, lookup).map(HtmlResponseBuilder(_)).getOrElse(Gravity.NotFoundResponse))
  }

  def buildIndexHtml(codeLoader: CodeLoader, dir: String)(user: User): Handler = {
    lookup(codeLoader, user) {
      buildIndexHtml(dir)
    }
  }

  def buildIndexHtml(codeLoader: CodeLoader, dir: String, extras: PartialFunction[String, String])(user: User): Handler = {
    lookup(codeLoader, user) { pf =>
      // extras is tried first, so its keys override I18N and ElxParameters entries of the same
      // name.
      buildIndexHtml(dir)(extras orElse pf)
    }
  }

  def buildIndexJS(dir: String)(lookup: PartialFunction[String, String]): Handler = {
    (request: GravityRequest) =>
      val language = I18N.getAcceptLanguage(request)
      // Same flow as the HTML builder, but it reads _index.js and wraps the result with
      // JSResponseBuilder.
      Task(webReply.buildHtml(s"$dir/_index.js",
        language, lookup).map(JSResponseBuilder(_)).getOrElse(Gravity.NotFoundResponse))
  }

  def buildIndexJS(codeLoader: CodeLoader, dir: String)(user: User): Handler = {
    lookup(codeLoader, user) {
      buildIndexJS(dir)
    }
  }

  def buildIndexJS(codeLoader: CodeLoader, dir: String, extras: PartialFunction[String, String])(user: User): Handler = {
    lookup(codeLoader, user) { pf =>
      buildIndexJS(dir)(extras orElse pf)
    }
  }

  def withModUser(id: String)(fn: User => Handler): Handler = {
    oAuth2Client.approveWithUser { user =>
      // The privilege is "mod-" plus id, e.g. id "reports" needs "mod-reports"; without it the
      // refusal is logged and the forbidden handler is returned.
      if (user.privileges.contains(s"mod-$id")) fn(user)
      else {
        log.info(s"User ${user.name} does not have privilege mod-$id")
        Gravity.ForbiddenHandler
      }
    }
  }

  def withUser(fn: User => Handler): Handler = {
    oAuth2Client.approveWithUser(fn)
  }

  def withOptUser(fn: Option[User] => Handler): Handler = {
    // Unlike withUser, fn takes an Option, so it must handle a request with no user.
    oAuth2Client.optAuthenticated(fn)
  }

}
