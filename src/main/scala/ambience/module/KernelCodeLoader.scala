package ambience.module

import java.io.File

import com.elixirtech.arch.Elixir
import com.elixirtech.gravity.GravityRoute
import com.elixirtech.webserver.CodeLoader
import com.typesafe.config.Config

object KernelCodeLoader {
  /** Serves the web folder's files for every path that no other route takes. */
  lazy val codeLoader: CodeLoader = new CodeLoader {
    val route: GravityRoute =
      GravityRoute.path("")(new GetFromDirectoryImpl(new File(Elixir.get[Config].getString("ambience.web.dir"))))
  }
}
