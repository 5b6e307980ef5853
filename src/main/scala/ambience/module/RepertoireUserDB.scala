/*
 * Builds a MaintainableUserDB over a UserCodexDB wrapping the given CodexDB.
 */
package ambience
package module

import com.elixirtech.codex.CodexDB

class RepertoireUserDB(codexDB: CodexDB)
  extends MaintainableUserDB(new UserCodexDB(codexDB))
