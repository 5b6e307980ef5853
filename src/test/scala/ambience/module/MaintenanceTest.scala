/*
 * Checks maintenance mode end to end. Enabling it is stored in the codex store and announced on
 * the EventBus, and sessions without mod-maintainer expire at once. User lookups then hide users
 * without that privilege and refuse new users until the mode is turned off.
 */
package ambience.module

import scala.concurrent.Await
import scala.concurrent.duration._

import ambience.framework.{EventBus, KernelConstants}
import com.elixirtech.arch.Elixir
import com.elixirtech.codex.memory.InMemoryCodexDB
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson._
import org.mongodb.scala.Document

import TestSupport._

class MaintenanceTest {
  @Test def maintenanceIsStoredAnnouncedEndsOtherSessionsAndHidesOtherUsers(): Unit = {
    val users = { mongoDB; Elixir.get[UserDB] }
    val maintainerPrivilege = run(users.addPrivilege("mod-maintainer", "Maintenance"))
    val maintainerId = run(users.addUser("maintenance-maintainer", Set(maintainerPrivilege), ""))
    val visitorId = run(users.addUser("maintenance-visitor", Set.empty, ""))
    val sessions = run(codexDB.getCodexCollection("Sessions"))
    val later = BsonDateTime(System.currentTimeMillis + 3600000)
    // Two sessions valid for an hour; only the maintainer's holds mod-maintainer.
    for ((id, privileges) <- List("maintenance-visitor" -> List("mod-demo"), "maintenance-maintainer" -> List("mod-demo", "mod-maintainer")))
      run(sessions.insertOneT(Document("_id" -> id, "expiresAt" -> later, "privileges" -> BsonArray.fromIterable(privileges.map(BsonString(_))))))
    // Subscribes before enabling, since the bus replays nothing; take(2) waits for the start and
    // stop events.
    val events = EventBus.events.map(_.eventType).take(2).toListL.runToFuture
    try {
      run(MaintenanceMode.setEnabledT(true))
      val expiries = run(sessions.findO().toListL).map(doc => doc("_id").asString.getValue -> doc("expiresAt").asDateTime.getValue).toMap
      assertTrue(expiries("maintenance-visitor") <= System.currentTimeMillis)
      assertEquals(later.getValue, expiries("maintenance-maintainer"))

      // A fresh store holds no flag, so init turns the mode off; re-reading the real store turns
      // it back on, which shows the flag is persisted.
      run(MaintenanceMode.initEnabledT(new InMemoryCodexDB))
      assertFalse(MaintenanceMode.isEnabled)
      run(MaintenanceMode.initEnabledT(codexDB))
      assertTrue(MaintenanceMode.isEnabled)

      assertTrue(run(users.getUserById(maintainerId)).isDefined)
      assertEquals(None, run(users.getUserById(visitorId)))
      assertEquals(None, run(users.getUserByName("maintenance-visitor")))
      assertEquals(Left("Maintenance Mode"), run(users.addAuthenticatedUser("maintenance-newcomer", Nil)))
    } finally run(MaintenanceMode.setEnabledT(false))
    assertFalse(run(MaintenanceMode.queryEnabledT(codexDB)))
    assertEquals(List(KernelConstants.MaintenanceStart, KernelConstants.MaintenanceStop), Await.result(events, 5.seconds))
    assertTrue(run(users.getUserById(visitorId)).isDefined)
  }
}
