/*
 * Decides whether a licence Config is still valid by reading its expiry value and comparing it
 * with today's date. Key names are joined from prefix and suffix parts.
 */
package ambience.module

import java.time.LocalDate

import scala.util.{Failure, Success, Try}

import com.typesafe.config.Config

import ambience.util.ExceptionUtil.getMessage
import com.elixirtech.arch.NamedLogger

trait LicenceConfig {
  def config: Config
}

/** The expiry value must be a date string, "never", or "not licensed" / "not licenced".
  * A value starting with "$" names another key to read the value from.
  */
object LicenceConfig {
  @SuppressWarnings(Array("org.wartremover.warts.NonUnitStatements"))
  def isActive(licConfig: Config): Boolean = {
    try {
      // A missing key, or any other exception, is printed and treated as inactive.
      isActive(licConfig, lookup(licConfig, licConfig.getString(getExpiryKeyPrefix + getExpiryKeySuffix)))
    } catch {
      case ex: Exception =>
        println(getMessage(ex))
        false
    }
  }

  private def lookup(licConfig: Config, value: String): String = {
    if (value.startsWith("$")) {
      // Only one level is resolved. If the named key is absent, the raw "$..." text is returned,
      // fails date parsing, and so yields false.
      Try(licConfig.getString(value.substring(1)))
        .toOption
        .getOrElse(value)
    } else {
      value
    }
  }

  private def isActive(licConfig: Config, expiresMixed: String): Boolean = {
    val productName   =  licConfig.getString("product")
    val log           =  NamedLogger(productName + " " + getLicenceKeyPrefix + getLicenceKeySuffix)
    // Lowercasing lets "Never" or "NOT LICENSED" match; ISO dates such as 2030-01-31 are
    // unchanged.
    val expires       =  expiresMixed.toLowerCase

    if (expires == "never") {
      true
    } else if ((expires == "not licensed") || (expires == "not licenced")) {
      false
    } else {
      Try(LocalDate.parse(expires)) match {
        case Success(expiryDate) =>
          log.info(productName + " " + getLicenceKeyPrefix + getLicenceKeySuffix +
            " " + getExpiryKeyPrefix + getExpiryKeySuffix + ": " + expiryDate)
          val now = LocalDate.now()
          // The expiry day itself still counts as active: 2030-01-31 passes on 2030-01-31 in the
          // default time zone.
          expiryDate.isAfter(now) || expiryDate.isEqual(now)

        case Failure(err) =>
          log.error(s"Date failure: $expires ${getMessage(err)}")
          false
      }
    }
  }

  /**
   * Reads the expiry key directly, with no "$" resolution. Returns None for never, not licensed or
   * an unparsable date, and throws if the key is absent.
   */
  def getExpiryDate(licConfig: Config): Option[LocalDate] = {
    val expiresMixed =  licConfig.getString(getExpiryKeyPrefix + getExpiryKeySuffix)
    val expires      =  expiresMixed.toLowerCase
    if (expires == "never") {
      None
    } else if ((expires == "not licensed") || (expires == "not licenced")) {
      None
    } else {
      Try(LocalDate.parse(expires)).toOption
    }
  }

  def getLicenceKeyPrefix: String = licenceKeyPrefix

  def getLicenceKeySuffix: String = licenceKeySuffix

  def getExpiryKeyPrefix: String = expiryKeyPrefix

  def getExpiryKeySuffix: String = expiryKeySuffix

  /**
   * Joined together, these give the keys "licence" and "expires".
   */
  private val licenceKeyPrefix:   String = "li"
  private val licenceKeySuffix:   String = "cence"
  private val expiryKeyPrefix:    String = "exp"
  private val expiryKeySuffix:    String = "ires"
}
