// Stand-in for the maker's com.elixirtech.gravity library: requests, responses, routes and handlers.
package com.elixirtech.gravity

import java.nio.charset.StandardCharsets.UTF_8

import com.elixirtech.arch.{DataBytes, Path}
import monix.eval.Task

object Gravity {
  type Handler = GravityRequest => Task[GravityResponse]

  type Segment = com.elixirtech.arch.Segment
  val Segment = com.elixirtech.arch.Segment

  final case class Method(name: String)
  val GET = Method("GET")

  object Status {
    val OK = 200
    val BadRequest = 400
    val Unauthorized = 401
    val PaymentRequired = 402
    val Forbidden = 403
    val NotFound = 404
    val MethodNotAllowed = 405
    val InternalServerError = 500
  }

  final case class Header(name: String, value: String)

  object Header {
    def ContentType(value: String): Header = Header("Content-Type", value)
  }

  final case class Headers(items: List[Header]) {
    /** Header names are compared without regard to case, as HTTP does. */
    def get(name: String): Option[String] = items.find(_.name.equalsIgnoreCase(name)).map(_.value)
  }

  object Headers {
    def apply(items: Header*): Headers = Headers(items.toList)
  }

  def textResponse(status: Int, text: String): GravityResponse =
    GravityResponse(status, Headers(Header.ContentType("text/plain; charset=UTF-8")), DataBytes(text.getBytes(UTF_8)))

  val NotFoundResponse: GravityResponse = textResponse(Status.NotFound, "Not Found")
  val NotFoundResponseT: Task[GravityResponse] = Task.now(NotFoundResponse)
  val NotFoundHandler: Handler = _ => NotFoundResponseT
  val ForbiddenHandler: Handler = _ => Task.now(textResponse(Status.Forbidden, "Forbidden"))
  val MethodNotAllowedResponseT: Task[GravityResponse] = Task.now(textResponse(Status.MethodNotAllowed, "Method Not Allowed"))
}

import Gravity._

final case class GravityRequest(
  id: String,
  method: Method,
  path: Path,
  unmatchedPath: Path,
  queryString: String,
  headers: Headers
)

final case class GravityResponse(
  status: Int = Status.OK,
  headers: Headers = Headers(),
  body: DataBytes = DataBytes(Array.emptyByteArray)
) {
  def withHeader(header: Header): GravityResponse = copy(headers = Headers(headers.items :+ header))
}

object GravityResponse {
  def html(s: String): GravityResponse =
    GravityResponse(headers = Headers(Header.ContentType("text/html; charset=UTF-8")), body = DataBytes(s.getBytes(UTF_8)))
}

/** A handler for the requests whose unmatched path starts with the route's path; an empty path takes all. */
final case class GravityRoute(path: Path, handler: Handler) {
  def unapply(request: GravityRequest): Option[GravityRequest] =
    if (request.unmatchedPath.segments.startsWith(path.segments))
      Some(request.copy(unmatchedPath = Path(request.unmatchedPath.segments.drop(path.segments.size))))
    else None
}

object GravityRoute {
  def path(p: String)(handler: Handler): GravityRoute = GravityRoute(Path(p), handler)
}

object GravitySystem {
  def fromRoutes(routes: List[GravityRoute]): Handler = request =>
    routes.iterator.flatMap(route => route.unapply(request).map(route.handler)).nextOption().getOrElse(NotFoundResponseT)
}
