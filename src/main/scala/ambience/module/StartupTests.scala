/*
 * Runs startup checks: logs chosen JVM and OS properties, then groups the jars in the working
 * directory's lib folder by name without version and, on any clash, logs it, optionally deletes
 * all but the newest copy, and exits the process.
 */
package ambience.module

import java.io.File
import java.util.Locale

import com.elixirtech.arch.LoggingHelper2
import com.typesafe.config.Config

object StartupTests extends LoggingHelper2 {
  def run(config: Config): Unit = {
    val cleanJars = config.getBoolean("ambience.developer.clean-jars")
    logSystemInfo()
    testJarVersions(cleanJars)
  }

  def logSystemInfo(): Unit = {
    val info = Array(
      "user.name", "user.home", "user.dir",
      "java.version", "java.vendor", "java.home", "java.io.tmpdir",
      "os.name", "os.arch", "os.version"
    )

    info.foreach { item => log.info(item + "=" + System.getProperty(item)) }
    log.info("Default Locale=" + Locale.getDefault)
  }

  def testJarVersions(cleanJars: Boolean): Unit = {
    // listFiles gives null when lib is absent or unreadable, which becomes an empty array, so no
    // conflict is found.
    val libFiles = Option(new File("lib").listFiles).getOrElse(Array.empty[File]).sortBy(_.getName)
    val names = libFiles.map(_.getName)
    val all = names.groupBy(withoutVersion)
    val conflicts = all.filter(_._2.length > 1)

    if (conflicts.nonEmpty) {
      log.error("Jar conflicts found:")

      conflicts.foreach { case (k, v) =>
        log.error("Conflict on: " + k + " with " + v.mkString(", "))
        if (cleanJars) cleanup(v.toList)
      }

      // Exit comes after every conflict group is logged and, when enabled, cleaned, and it happens
      // even if cleanup removed the extras.
      System.exit(-1)
    }
  }

  // Keeps the most recently modified jar and deletes the others
  def cleanup(vs: List[String]): Unit = {
    val root = new File("lib")
    val files = vs.map { name => new File(root, name) }

    // Newest first, so a list with one file deletes nothing.
    files.sortBy(_.lastModified).reverse match {
      case Nil =>
      case (head :: tail) =>
        if (tail.nonEmpty) {
          log.info("Keeping " + head.getName)

          tail.foreach { f =>
            val ok = if (f.delete) "succeeded" else "failed"
            log.info("Removed " + f.getName + " " + ok)
          }
        }
    }
  }

  // Strips the ".jar" and "-SNAPSHOT" suffixes and drops all-numeric version segments
  def withoutVersion(name: String): String = {
    val nonSnapshot = name.stripSuffix(".jar").stripSuffix("-SNAPSHOT")
    // Example: a-1.2.3.jar gives segments a-1, 2 and 3 and keeps a-1, so a-1.4.jar groups with it
    // but a-2.0.jar does not.
    nonSnapshot.split('.').toList.filterNot { s => s.forall(_.isDigit) }.mkString("|")
  }
}
