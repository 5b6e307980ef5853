package ambience.module

import com.elixirtech.arch.info.RunMode

/** Users, roles and privileges on MongoDB. */
class AmbienceRunMode extends RunMode {
  val productName = "Ambience"
  val productId = "ambience"
  val majorVersion = 1
  def licenceFilename(): String = s"$productId.lic"
}

/** Users, roles and privileges on the codex store. */
class CodexRunMode extends RunMode {
  val productName = "Repertoire"
  val productId = "repertoire"
  val majorVersion = 1
  def licenceFilename(): String = s"$productId.lic"
}
