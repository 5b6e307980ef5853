/*
 * Proxies avatar images from the remote address given by the project's avatar template, identified
 * by a 32-hex-digit hash. url makes the local link from an MD5 of the lowercased email. proxyRoute
 * rejects bad hashes and answers from an in-memory cache while an entry is under an hour old.
 * Otherwise it calls loadAvatar and caches the result, including not-found results for failed
 * fetches.
 */
package ambience
package module

import gravity.GravityHelper

import com.elixirtech.arch._
import com.elixirtech.arch.util.ByteUtil
import com.elixirtech.arch.param.Template
import com.elixirtech.gravity.{Gravity, GravityResponse}
import Gravity._
import monix.eval.Task

object AvatarProxy {
  val UsefulHeaders = Set[String](
    "Cache-Control",
    "Content-Disposition",
    "Content-Length",
    "Content-Type",
    "Date",
    "Expires",
    "Last-Modified"
  )
  
  /**
   * 32 hex digits is the length of an MD5 digest; other hashes never reach the remote template.
   */
  private val HashPattern = "[0-9a-fA-F]{32}".r

  private def isValidHash(hash: String): Boolean =
    HashPattern.pattern.matcher(hash).matches

  def url(email: String): String = {
    val md = java.security.MessageDigest.getInstance("MD5")
    val hash = ByteUtil.toHex(md.digest(email.toLowerCase.getBytes("UTF-8")))
    
    s"avatar-image?hash=$hash"
  }
}

class AvatarProxy(projectConfig: ProjectConfig) extends LoggingHelper2 {
  import GravityHelper._
  import AvatarProxy._
  
  lazy val avatarTemplate = Template(projectConfig.AvatarURL)
  
  final case class Store(ts: Long, response: GravityResponse)
  // cached responses are reused for up to OneHour
  val cache = scala.collection.concurrent.TrieMap[String, Store]()
  /**
   * 3,600,000 ms.
   */
  val OneHour: Long = 1000 * 60 * 60
  
  lazy val route : Handler = {
    if (avatarTemplate.value.isEmpty)
      NotFoundHandler
    else  proxyRoute
  }
  
  def proxyRoute: Handler = parameter("hash") { hash => _ =>
    if (!isValidHash(hash)) Task.now(NotFoundResponse)
    else {
      val now = System.currentTimeMillis
      cache.get(hash) match {
        // An entry stored at now - 3,600,000 still counts as fresh; one millisecond older triggers
        // a reload.
        case Some(result) if result.ts >= now - OneHour => Task.now(result.response)
        case _ => loadAvatar(hash, now) map { store =>
            cache += (hash -> store)
            store.response
          }
      }
    }
  }
  
  def loadAvatar(hash: String, now: Long): Task[Store] = {
    val url = avatarTemplate.substitute(Map("hash" -> hash).lift)
    log.info(s"Loading avatar $url")
    val headers = Map("User-Agent" -> "server-side proxy")
    
    HttpClientRequest.getT(url, headers = headers) map { response =>
      if (response.isOk) {
        val headers = Headers(
          response.headers.toList.filter(UsefulHeaders contains _._1) map {
            case (k, v) => Header(k, v)
          }
        )
        val bytes = DataBytes(response.body)
        Store(now, GravityResponse(body = bytes, headers = headers))
      }
      else Store(now, NotFoundResponse)
    }
  }
}
