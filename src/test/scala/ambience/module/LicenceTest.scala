/*
 * Tests licence handling: the stored licence is read only while it is active, expiry values follow
 * fixed rules, a foreign signature is refused, and Main exits when no licence is present.
 */
package ambience.module

import java.security.{KeyPairGenerator, Signature}
import java.time.LocalDate
import java.util.Base64

import scala.jdk.CollectionConverters._

import com.elixirtech.codex.memory.InMemoryCodexDB
import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.collection.immutable.Document

import TestSupport._

class LicenceTest {
  val expiryKey = LicenceConfig.getExpiryKeyPrefix + LicenceConfig.getExpiryKeySuffix

  /**
   * A licence config with product Ambience, the given expiry and any extra keys; an extra entry
   * for the expiry key would override it.
   */
  def licence(expiry: String, extra: (String, String)*) =
    ConfigFactory.parseMap((Map("product" -> "Ambience", expiryKey -> expiry) ++ extra).asJava)

  @Test def storedLicenceIsUsedOnlyWhileActive(): Unit = {
    val runMode = new AmbienceRunMode
    val codexDB = new InMemoryCodexDB
    // With nothing stored, the config is empty rather than a failure.
    assertTrue(new DefaultLicenceConfig(runMode, codexDB).config.isEmpty)
    val cltn = run(codexDB.getCodexCollection("Ambience"))
    // Upserts by the licence file name, so each store replaces the previous licence.
    def store(expiry: String) = run(cltn.upsertOneT(com.elixirtech.codex.CodexFilter.Eq("_id", org.mongodb.scala.bson.BsonString(runMode.licenceFilename())),
      Document("_id" -> runMode.licenceFilename(), "content" -> licence(expiry).root.render)))
    store("2000-01-01")
    assertTrue(new DefaultLicenceConfig(runMode, codexDB).config.isEmpty)
    store("never")
    assertEquals("Ambience", new DefaultLicenceConfig(runMode, codexDB).config.getString("product"))
  }

  @Test def expiryRules(): Unit = {
    val today = LocalDate.now.toString
    // Both "Never" and "never" count as active, and today's date still counts. Other text or a
    // past date does not.
    assertTrue(LicenceConfig.isActive(licence("Never")))
    assertTrue(LicenceConfig.isActive(licence(today)))
    assertFalse(LicenceConfig.isActive(licence("not licensed")))
    assertFalse(LicenceConfig.isActive(licence("2000-01-01")))
    // A value starting with $ names another key whose value is checked instead; a missing key
    // counts as inactive.
    assertTrue(LicenceConfig.isActive(licence("$other", "other" -> today)))
    assertFalse(LicenceConfig.isActive(licence("$missing")))
    assertFalse(LicenceConfig.isActive(ConfigFactory.empty))
    // Gives a date only for a literal date, not for never, unlicensed text or a $ reference.
    assertEquals(Some(LocalDate.parse(today)), LicenceConfig.getExpiryDate(licence(today)))
    assertEquals(None, LicenceConfig.getExpiryDate(licence("never")))
    assertEquals(None, LicenceConfig.getExpiryDate(licence("NOT LICENCED")))
    assertEquals(None, LicenceConfig.getExpiryDate(licence("$other", "other" -> today)))
  }

  /**
   * Signs with a freshly generated DSA key, so verify must refuse the signature.
   */
  @Test def signatureFromAnotherKeyIsRefused(): Unit = {
    val generator = KeyPairGenerator.getInstance("DSA")
    generator.initialize(2048)
    val signer = Signature.getInstance("SHA256withDSA")
    signer.initSign(generator.generateKeyPair().getPrivate)
    signer.update("product:\"Ambience\"".getBytes("UTF-8"))
    val signed = Base64.getEncoder.encodeToString(signer.sign())
    assertFalse(DefaultModuleControl.verify("product:\"Ambience\"", signed))
  }

  @Test def startEndsWithoutLicence(): Unit = {
    val javaBinary = java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString
    // Runs Main in a child JVM on the test classpath, so the licence check ends that process and
    // not the test run.
    val process = new ProcessBuilder(javaBinary, "-cp", System.getProperty("java.class.path"), "ambience.module.Main")
      .redirectErrorStream(true).start()
    val output = new String(process.getInputStream.readAllBytes(), "UTF-8")
    // Expects exit status 255 and output carrying the invalid-licence text and the support text
    // joined by ". ".
    assertEquals(255, process.waitFor())
    assertTrue(output.contains(s"${SupportMessage.Invalid}. ${SupportMessage.Text}"), output)
  }
}
