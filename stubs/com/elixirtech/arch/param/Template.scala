// Stand-in for the maker's com.elixirtech.arch.param.Template: ${name} substitution.
package com.elixirtech.arch.param

final case class Template(value: String) {
  private val Placeholder = """\$\{([^}]*)\}""".r

  /** Each ${name} that fn knows is replaced; the others stay as they are. */
  def substitute(fn: String => Option[String]): String =
    Placeholder.replaceAllIn(value, m => java.util.regex.Matcher.quoteReplacement(fn(m.group(1)).getOrElse(m.matched)))
}
