// Stand-in for the maker's com.elixirtech.arch.Path: a request path as segments.
package com.elixirtech.arch

final case class Segment(value: String)

final case class Path(segments: List[Segment]) {
  def headOption: Option[Segment] = segments.headOption
  def tail: Path = Path(segments.drop(1))
  override def toString: String = segments.map(_.value).mkString("/")
}

object Path {
  def apply(path: String): Path = Path(path.split('/').toList.filter(_.nonEmpty).map(Segment(_)))
}

final case class MimeType(value: String)

object MimeInfo {
  def mimeType(path: Path): MimeType =
    MimeType(Option(java.net.URLConnection.guessContentTypeFromName(path.toString)).getOrElse("application/octet-stream"))
}
