/*
 * Checks a signed licence configuration and answers which modules it allows. Construction checks
 * that the licence is signed, active and meets the product's major version, and exits the process
 * if any check fails. Later calls ask whether each module is licensed, using per-module expiry
 * entries with a default fallback. The companion object holds the embedded DSA public key and
 * checks signatures against it.
 */
package ambience.module

import ambience.util.ExceptionUtil
import com.elixirtech.arch.NamedLogger
import com.elixirtech.arch.info.RunMode
import com.typesafe.config.ConfigRenderOptions

import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, Signature}
import java.time.LocalDate
import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try}

/**
 * The constructor checks run in order: signature, activity, then version. Any failure prints a
 * support message and exits with -1, so any instance that exists has passed all three.
 */
class DefaultModuleControl(runMode: RunMode, licConfigWrapper: LicenceConfig) extends ModuleControl:
  import DefaultModuleControl.*

  val licConfig = licConfigWrapper.config

  /**
   * Joined with licenceSuffix to build the "licence-key" path and the logger and log labels.
   */
  val licencePrefix = "li"

  val licenceSuffix = "cence"

  /**
   * Joined with expiresSuffix to build the "module-expires" table that isLicensed reads.
   */
  val expiresPrefix = "exp"

  val expiresSuffix = "ires"

  val log = NamedLogger(s"${runMode.productName} $licencePrefix$licenceSuffix")

  /**
   * Lazy, so it is only worked out when expiryDays is first called.
   */
  private lazy val expiryDate = LicenceConfig.getExpiryDate(licConfig)

  if !isValid() then
    println(s"${SupportMessage.Invalid}. ${SupportMessage.Text}")
    System.exit(-1)

  if !isActive() then
    println(s"${SupportMessage.Expired}. ${SupportMessage.Text}")
    System.exit(-1)

  // majorVersion returns 0 when the product name does not match, so a mismatch fails whenever
  // runMode.majorVersion is above 0. For example, a licence for major version 3 running as version
  // 4 exits.
  if majorVersion() < runMode.majorVersion then
    println(s"${SupportMessage.VersionError}. ${SupportMessage.Text}")
    System.exit(-1)

  lazy val isAmbience = runMode.isInstanceOf[AmbienceRunMode]

  lazy val isRepertoire = runMode.isInstanceOf[CodexRunMode]

  def licensee(): String =
    Try(licConfig.getString("licensee")).toOption.getOrElse("")

  def licenceKey(): String =
    Try(licConfig.getString("licence-key")).toOption.getOrElse("")

  // The signature covers every other entry, rendered as sorted "key:value" lines.
  def isValid(): Boolean =
    try
      // A missing key, bad Base64 or signature error lands in the catch, which prints the message
      // and returns false.
      val licenceKey = licConfig.getString(s"$licencePrefix$licenceSuffix-key")
      val remainder = licConfig.withoutPath(s"$licencePrefix$licenceSuffix-key")
      // For example, entries product "X" and major-version 5 give the lines major-version:5 and
      // product:"X" in that order. String values are quoted because of concise rendering.
      val text = remainder.entrySet.asScala.toList.map(kv => s"${kv.getKey}:${getValues(kv.getValue)}").sorted.mkString("\n")
      verify(text, licenceKey)
    catch
      case ex: Exception =>
        println(ExceptionUtil.getMessage(ex))
        false

  def isActive(): Boolean =
    LicenceConfig.isActive(licConfig)

  /**
   * None when the licence has no expiry date, and 0 once it has passed. An expiry ten days from
   * today gives 10, and one that is today gives 0.
   */
  def expiryDays(): Option[Int] =
    expiryDate.map { date =>
      val now = LocalDate.now()
      if now.isAfter(date) then 0 else (date.toEpochDay - now.toEpochDay).asInstanceOf[Int]
    }

  def majorVersion(): Int =
    try
      // A product mismatch gives 0 rather than an error, which makes the constructor's version
      // check fail.
      if licConfig.getString("product") != runMode.productName then 0
      else licConfig.getInt("major-version")
    catch
      case ex: Exception =>
        println(ex.getMessage)
        0

  /**
   * The module's own entry takes priority over "default". With neither entry, the module is
   * unlicensed.
   */
  def isLicensed(moduleKey: String): Boolean =
    if licConfig.hasPath(s"module-$expiresPrefix$expiresSuffix.$moduleKey") then
      isActive(moduleKey, lookup(licConfig.getString(s"module-$expiresPrefix$expiresSuffix.$moduleKey")))
    else if licConfig.hasPath(s"module-$expiresPrefix$expiresSuffix.default") then
      isActive(moduleKey, lookup(licConfig.getString(s"module-$expiresPrefix$expiresSuffix.default")))
    else false

  // A value starting with "$" refers to another config path.
  def lookup(value: String): String =
    // "$licensee" becomes the licensee value. If that path is missing, the text comes back
    // unchanged, fails to parse as a date and counts as inactive.
    if value.startsWith("$") then
      Try(licConfig.getString(value.substring(1))).toOption.getOrElse(value)
    else value

  /**
   * Matching ignores case. Any other text must be an ISO date, and the module stays active up to
   * and including that day.
   */
  private def isActive(component:String, expiresMixed: String): Boolean =
    val expires = expiresMixed.toLowerCase
    if expires == "never" then true
    else if expires == "not licensed" || expires == "not licenced" then false
    else Try(LocalDate.parse(expires)) match
      case Success(expiryDate) =>
        log.info(s"$component $licencePrefix$licenceSuffix $expiresPrefix$expiresSuffix: $expiryDate")
        val now = LocalDate.now()
        expiryDate.isAfter(now) || expiryDate.isEqual(now)
      case Failure (err) =>
        log.error(s"Date failure: $expires ${err.getMessage}")
        false

  /**
   * Concise rendering gives JSON text, so this matches the form that was signed.
   */
  private def getValues(value: com.typesafe.config.ConfigValue): String =
    value.render(ConfigRenderOptions.concise())

object DefaultModuleControl:
  val base64Encoder = Base64.getEncoder

  val base64Decoder = Base64.getDecoder

  private val PublicKeyString =
     """MIIDQjCCAjUGByqGSM44BAEwggIoAoIBAQCPeTXZuarpv6vtiHrPSVG28y7FnjuvNxjo6sSWHz79NgbnQ1GpxBgzObgJ58KuHFObp0dbh
      |dARrbi0eYd1SYRpXKwOjxSzNggooi/6JxEKPWKpk0U0CaD+aWxGWPhL3SCBnDcJoBBXsZWtzQAjPbpUhLYpH51kjviDRIZ3l5zsBLQ0pq
      |wudemYXeI9sCkvwRGMn/qdgYHnM423krcw17njSVkvaAmYchU5Feo9a4tGU8YzRY+AOzKkwuDycpAlbk4/ijsIOKHEUOThjBopo33fXqF
      |D3ktm/wSQPtXPFiPhWNSHxgjpfyEc2B3KI8tuOAdl+CLjQr5ITAV2OTlgHNZnAh0AuvaWpoV499/e5/pnyXfHhe8ysjO65YDAvNVpXQKC
      |AQAWplxYIEhQcE51AqOXVwQNNNo6NHjBVNTkpcAtJC7gT5bmHkvQkEq9rI837rHgnzGC0jyQQ8tkL4gAQWDt+coJsyB2p5wypifyRz6Rh
      |5uixOdEvSCBVEy1W4AsNo0fqD7UielOD6BojjJCilx4xHjGjQUntxyaOrsLC+EsRGiWOefTznTbEBplqiuH9kxoJts+xy9LVZmDS7TtsC
      |98kOmkltOlXVNb6/xF1PYZ9j897buHOSXC8iTgdzEpbaiH7B5HSPh++1/et1SEMWsiMt7lU92vAhErDR8C2jCXMiT+J67ai51LKSLZuov
      |jntnhA6Y8UoELxoi34u1DFuHvF9veA4IBBQACggEAfwmWzIptuMgvp1LDjfv6UBOdlb4o22tYWy7VbYSdfM0XGAd9QToI4GlpmmWuJ5ys
      |nVVFNsrmntIn6DJ79klSGo23a0ZsGAPY18UmdNrCPDfcApd34qJDnM3j5yERwOXEJAUjk7BUN//AxhRymAQzb2HvEGyZYwyBsreaIDOBJ
      |lNymDDpqzD5KKT7vWBxkiEKkmJcJMKwA1xDeT6IAfs6WoXT4ZUaUANzsm4qX4nkPQc/zCEsuT2qxBf3wXxlE5xNz56O/kZ2GxxOruszlw
      |vXABGIIBJBWZwJY9VRhUyD1auDsTjep+UnwrWwrlciCQF9gZbLA8DM3G8W97ufU+nNTg==""".stripMargin.replace("\n", "")
        .replace("\r", "")

  /**
   * Lazy, so the key is decoded and parsed as an X.509 DSA key on the first verify call only.
   */
  private lazy val PublicKey =
    val publicBytes = base64Decoder.decode(PublicKeyString)
    val keyFactory = KeyFactory.getInstance("DSA")
    keyFactory.generatePublic(new X509EncodedKeySpec(publicBytes))

  /**
   * The text is signed as UTF-8 bytes and the signature is Base64. Malformed Base64 throws, which
   * isValid turns into false.
   */
  def verify(txt: String, signed: String): Boolean =
    val rsa = Signature.getInstance("SHA256withDSA")
    rsa.initVerify(PublicKey)
    rsa.update(txt.getBytes("UTF-8"))
    rsa.verify(base64Decoder.decode(signed))
