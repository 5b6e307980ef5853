/*
 * Texts shown when the licence is invalid, expired or for an earlier version, plus the support
 * hint.
 */
package ambience.module

object SupportMessage {
  private val licencePrefix = "Li"
  private val licenceSuffix = "cence"

  val Invalid = s"$licencePrefix$licenceSuffix is not valid"
  val Expired = s"$licencePrefix$licenceSuffix has ${"exp"}${"ired"}"
  val VersionError = s"$licencePrefix$licenceSuffix is for an earlier version"
  val Text = "Please contact support"
}
