// Stand-in for the maker's com.elixirtech.webserver library: languages, templates from the web folder, avatars, code loading.
package com.elixirtech.webserver

import java.io.File
import java.nio.file.Files
import java.util.{Locale, ResourceBundle}

import scala.util.Try

import ambience.module.{AvatarProxy, ProjectConfig}
import com.elixirtech.arch.param.Template
import com.elixirtech.gravity.{GravityRequest, GravityRoute}

object I18N {
  type Language = Locale

  val DefaultLanguage: Language = Locale.ENGLISH
  val BundleName = "i18n/messages"

  /** The first tag of Accept-Language, or the default when there is none. */
  def getAcceptLanguage(request: GravityRequest): Language =
    request.headers.get("Accept-Language")
      .map(_.split(',').head.split(';').head.trim)
      .filter(tag => tag.nonEmpty && tag != "*")
      .map(Locale.forLanguageTag)
      .getOrElse(DefaultLanguage)

  /** The bundle of the language, falling back to its language alone and then the default bundle. */
  def lookup(language: Language): PartialFunction[String, String] = {
    val control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)
    val bundle = Try(ResourceBundle.getBundle(BundleName, language, control)).toOption
    { case key if bundle.exists(_.containsKey(key)) => bundle.get.getString(key) }
  }
}

object I18NFile {
  /** The candidate paths, most specific first: a/b_fr_FR.html, a/b_fr.html, a/b.html. */
  def apply(path: String, language: I18N.Language): List[String] = {
    val dot = path.lastIndexOf('.')
    val (base, ext) = if (dot > path.lastIndexOf('/')) path.splitAt(dot) else (path, "")
    val tags = List(
      Option.when(language.getLanguage.nonEmpty && language.getCountry.nonEmpty)(s"_${language.getLanguage}_${language.getCountry}"),
      Option.when(language.getLanguage.nonEmpty)(s"_${language.getLanguage}")
    ).flatten
    tags.map(tag => base + tag + ext) :+ path
  }
}

class WebReply(webDir: File) {
  def buildHtml(path: String, language: I18N.Language, lookup: PartialFunction[String, String]): Option[String] =
    I18NFile(path, language)
      .map(new File(webDir, _))
      .find(_.isFile)
      .map(file => Template(Files.readString(file.toPath)).substitute(lookup.lift))
}

class Avatar(projectConfig: ProjectConfig) {
  /** The avatar address of an e-mail, served by the avatar proxy; nothing when no avatar template is set. */
  def url(email: String): Option[String] =
    Option.when(projectConfig.AvatarURL.nonEmpty)("/" + AvatarProxy.url(email))
}

trait CodeLoader {
  def route: GravityRoute
}
