/*
 * Exercises runtime services: numbered run records, the stats tick each minute, the ping alert,
 * thread-count properties, jar clean-up and standard error turned into log lines. The tests that
 * check logging read standard output through logged, so they rely on the logger writing there.
 */
package ambience.module

import java.io.{ByteArrayOutputStream, File, PrintStream}

import scala.concurrent.duration._

import com.elixirtech.arch.MinuteMinder
import com.elixirtech.codex.memory.InMemoryCodexDB
import monix.execution.schedulers.TestScheduler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.BsonInt32

import TestSupport._

class RuntimeTest {
  /** What the log (standard output) shows while body runs, once until holds or two seconds pass. */
  def logged(until: String => Boolean)(body: => Unit): String = {
    val original = System.out
    val buffer = new ByteArrayOutputStream
    // Autoflush is on, so each write reaches the buffer at once. The finally block restores the
    // old stream even when body throws.
    System.setOut(new PrintStream(buffer, true))
    try {
      body
      val deadline = System.currentTimeMillis + 2000
      // Polls every 20 ms and returns what was captured even if until never holds, so a predicate
      // of _ => false always waits the full two seconds.
      while (!until(buffer.toString) && System.currentTimeMillis < deadline) Thread.sleep(20)
      buffer.toString
    } finally System.setOut(original)
  }

  @Test def runsAreNumberedAndOnlyTheLastTenKept(): Unit = {
    val codexDB = new InMemoryCodexDB
    // On a fresh codex the twelve runs get ids 1 to 12. After the last one shuts down, only runs 3
    // to 12 remain; run 11 has no stopped field and run 12 has one.
    val runs = (1 to 12).map(_ => new InMemoryRunInfo(codexDB, new AmbienceRunMode))
    assertEquals((1 to 12).toList, runs.map(_.runId).toList)
    runs.last.onShutdown()
    val docs = run(run(codexDB.getCodexCollection("RunInfo")).findO().toListL)
    assertEquals((3 to 12).toList, docs.flatMap(_.get[BsonInt32]("run")).map(_.getValue))
    assertEquals(List(false, true), docs.takeRight(2).map(_.contains("stopped")))
  }

  @Test def statsTickEveryMinuteLogsServerStatus(): Unit = {
    val scheduler = TestScheduler()
    new MongoDBStats(mongoDB, new MinuteMinder(scheduler))
    // The test scheduler's virtual clock jumps one minute, which fires the minder's first tick
    // without real waiting.
    assertTrue(logged(_.contains("\"uptime\""))(scheduler.tick(1.minute)).contains("\"uptime\""))
  }

  @Test def pingAlertNotifiesOnlyWhenSlow(): Unit = {
    mongoDB
    // A limit of 0 is expected to alert on any ping and 10000 not to alert; the second call waits
    // the full two seconds.
    assertTrue(logged(_.contains("ping-alert"))(PingAlert.run(0)).contains("ping-alert"))
    assertFalse(logged(_ => false)(PingAlert.run(10000)).contains("ping-alert"))
  }

  /**
   * With the minimum unset and the maximum preset to 9, a low-core machine is expected to get a
   * minimum of 4 and keep its maximum of 9.
   */
  @Test def lowCoreCountRaisesThreadBounds(): Unit = {
    assumeTwoCores()
    System.clearProperty(SetupMinMaxThreads.MinThreadsProperty)
    System.setProperty(SetupMinMaxThreads.MaxThreadsProperty, "9")
    try {
      SetupMinMaxThreads.run()
      assertEquals("4", System.getProperty(SetupMinMaxThreads.MinThreadsProperty))
      assertEquals("9", System.getProperty(SetupMinMaxThreads.MaxThreadsProperty))
    } finally System.clearProperty(SetupMinMaxThreads.MaxThreadsProperty)
  }

  /**
   * Skips the test, rather than failing it, on machines with more cores than LowCoreCount.
   */
  def assumeTwoCores(): Unit =
    org.junit.jupiter.api.Assumptions.assumeTrue(Runtime.getRuntime.availableProcessors <= SetupMinMaxThreads.LowCoreCount)

  @Test def jarVersionsAndCleanupKeepTheNewest(): Unit = {
    assertEquals("foo-1", StartupTests.withoutVersion("foo-1.2.3.jar"))
    assertEquals("foo-1", StartupTests.withoutVersion("foo-1.2.4-SNAPSHOT.jar"))
    assertEquals("foo-2", StartupTests.withoutVersion("foo-2.0.jar"))
    val lib = new File("lib")
    assertTrue(lib.mkdir())
    try {
      val names = List("foo-1.2.jar", "foo-1.3.jar", "foo-1.1.jar")
      names.zipWithIndex.foreach { case (name, ix) =>
        val file = new File(lib, name)
        file.createNewFile()
        // Modification times rise in list order, so foo-1.1.jar is the newest even though its
        // version is the lowest, and it is the one cleanup is expected to keep.
        file.setLastModified(1000000000000L + ix * 1000)
      }
      StartupTests.cleanup(names)
      assertEquals(List("foo-1.1.jar"), lib.list.toList)
    } finally {
      lib.listFiles.foreach(_.delete())
      lib.delete()
    }
  }

  @Test def standardErrorLinesBecomeLogLines(): Unit = {
    val original = System.err
    try {
      val output = logged(_.contains("first line")) {
        // "first " and "line" are expected to join into one ERROR log line when the newline
        // arrives. "second " has no newline yet and so is not logged.
        new SystemErrorLogging(false)
        System.err.print("first ")
        System.err.print("line\nsecond ")
      }
      assertTrue(output.contains("ERROR ambience.module.SystemErrorLogging - first line"), output)
      assertFalse(output.contains("second"))
    } finally System.setErr(original)
  }
}
