/*
 * Runs the same two user-store scenarios against AmbienceUserDB on MongoDB and RepertoireUserDB on
 * an in-memory codex, plus a check of queries by privilege and role that runs on MongoDB only.
 * Roles go in as raw documents through the addRole callback, written straight to each store's
 * roles collection. Names start with users- to keep them apart from other tests that share the
 * database.
 */
package ambience.module

import com.elixirtech.codex.memory.InMemoryCodexDB
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson._
import org.mongodb.scala.Document

import TestSupport._
import UserDB._

class UsersTest {
  /**
   * Each privilege id is turned into an ObjectId, so it must be a 24-digit hex string. The
   * description repeats the name.
   */
  private def role(name: String, enabled: Boolean, privileges: Privilege*) = Document("_id" -> new ObjectId, "name" -> name,
    "description" -> name, "privileges" -> BsonArray.fromIterable(privileges.map(p => BsonObjectId(p.id))), "enabled" -> enabled)

  private def storesAndAssemblesUsers(users: UserDB, addRole: Document => Unit): Unit = {
    // The count is taken first because the database is shared; the end expects exactly two more
    // users.
    val before = run(users.getUserCount())
    val read = run(users.addPrivilege("users-read", "Read"))
    val write = run(users.addPrivilege("users-write", "Write"))
    val admin = run(users.addPrivilege("users-admin", "Admin"))
    addRole(role("users-reader", true, read, write))
    addRole(role("users-disabled", false, admin))
    val reader = run(users.getRoleByName("users-reader")).get
    assertEquals(Set(read.id, write.id), reader.privilegeIds)
    assertEquals(Some(reader), run(users.getRoleById(reader.id)))
    assertEquals(Some(read), run(users.getPrivilege("users-read")))
    assertTrue(run(users.getPrivileges().toListL).contains(admin))
    assertTrue(run(users.getRoles().toListL).contains(reader))

    // The role that does not exist is dropped and the disabled role is still listed, but only the
    // enabled role's privileges are granted.
    val carol = run(users.addAuthenticatedUser("users-carol", List("users-reader", "users-disabled", "users-missing"))).toOption.get
    assertEquals(Set("users-reader" -> true, "users-disabled" -> false), carol.roles.map(r => r.name -> r.enabled))
    assertEquals(Set("users-read", "users-write"), carol.privileges)
    // Adding a second user with the same name gives a Left.
    assertTrue(run(users.addAuthenticatedUser("users-carol", Nil)).isLeft)
    val daveId = run(users.addUser("users-dave", Set(admin), ""))
    assertEquals(Set("users-admin"), run(users.getUserById(daveId)).get.privileges)
    assertTrue(run(users.hasUserId(daveId)))
    assertTrue(run(users.getUserIdNames().toListL).contains(UserIdName(carol.id, "users-carol", true)))
    assertEquals(before + 2, run(users.getUserCount()))
  }

  private def keepsSettingsAndRefusesMalformedIds(users: UserDB): Unit = {
    val id = run(users.addUser("users-erin", Set.empty, ""))
    run(users.putUserSetting(id, "theme.colour", "blue"))
    run(users.putUserSetting(id, "theme.size", "large"))
    assertEquals(Some("blue"), run(users.getUserSetting(id, "theme.colour")))
    // Settings are kept under dotted keys. The parent theme is not itself a setting, and removing
    // one key leaves its sibling in place.
    assertEquals(None, run(users.getUserSetting(id, "theme")))
    run(users.removeUserSetting(id, "theme.colour"))
    assertEquals(None, run(users.getUserSetting(id, "theme.colour")))
    assertEquals(Some("large"), run(users.getUserSetting(id, "theme.size")))

    // xyz is not a valid ObjectId: lookups answer false or None, and putUserSetting stores nothing
    // rather than failing.
    assertFalse(run(users.hasUserId("xyz")))
    assertEquals(None, run(users.getUserById("xyz")))
    assertEquals(None, run(users.getRoleById("xyz")))
    run(users.putUserSetting("xyz", "theme.colour", "red"))
    assertEquals(None, run(users.getUserSetting("xyz", "theme.colour")))
  }

  @Test def storesAndAssemblesUsersOnMongoDB(): Unit =
    storesAndAssemblesUsers(new AmbienceUserDB(mongoDB), doc => run(new UserMongoDB(mongoDB).rolesCltn.insertOneT(doc)))

  @Test def keepsSettingsAndRefusesMalformedIdsOnMongoDB(): Unit = keepsSettingsAndRefusesMalformedIds(new AmbienceUserDB(mongoDB))

  @Test def listsEachUserWithAPrivilegeOnce(): Unit = {
    val store = new UserMongoDB(mongoDB)
    val report = run(store.addPrivilege("users-report", "Report"))
    for (name <- List("users-auditor", "users-analyst")) run(store.rolesCltn.insertOneT(role(name, true, report)))
    // This user holds report through two roles and also directly, yet is expected to be listed
    // once.
    val frank = run(store.addAuthenticatedUser("users-frank", List("users-auditor", "users-analyst"))).toOption.get
    run(store.setUserPrivileges(frank.id, Set(report)))
    assertEquals(List(UserIdName(frank.id, "users-frank", true)), run(store.getUsersWithPrivilege(report).toListL))

    // Neither a deleted user nor a role that is disabled or deleted brings a user in.
    def set(cltn: com.elixirtech.mongodb.RichMongoCollection, id: String, field: String, value: Boolean) =
      run(cltn.updateOneT(Document("_id" -> BsonObjectId(id)), Document("$set" -> Document(field -> value))))
    // The second user is marked deleted, and the third user's only roles are disabled and deleted
    // afterwards, so the list stays at one user.
    val gina = run(store.addAuthenticatedUser("users-gina", List("users-auditor"))).toOption.get
    run(store.setUserPrivileges(gina.id, Set(report)))
    set(store.usersCltn, gina.id, "deleted", true)
    for (name <- List("users-lapsed", "users-retired")) run(store.rolesCltn.insertOneT(role(name, true, report)))
    run(store.addAuthenticatedUser("users-hank", List("users-lapsed", "users-retired")))
    set(store.rolesCltn, run(store.getRoleByName("users-lapsed")).get.id, "enabled", false)
    set(store.rolesCltn, run(store.getRoleByName("users-retired")).get.id, "deleted", true)
    assertEquals(List(UserIdName(frank.id, "users-frank", true)), run(store.getUsersWithPrivilege(report).toListL))
    // The deleted second user also held users-auditor, so the role query also returns only the
    // first user.
    assertEquals(List("users-frank"), run(store.getUsersWithRole(run(store.getRoleByName("users-auditor")).get).toListL).map(_.name))
  }

  @Test def keepsUsersOnTheCodex(): Unit = {
    val codex = new InMemoryCodexDB
    // On a fresh codex the user count starts from nothing, and both scenarios then share this
    // codex.
    storesAndAssemblesUsers(new RepertoireUserDB(codex), doc => run(codex.getCodexCollection("Roles").flatMap(_.insertOneT(doc))))
    keepsSettingsAndRefusesMalformedIds(new RepertoireUserDB(codex))
  }
}
