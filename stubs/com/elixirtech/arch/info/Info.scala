// Stand-in for the maker's com.elixirtech.arch.info: what runs and which process it is.
package com.elixirtech.arch.info

abstract class RunMode {
  def productName: String
  def productId: String
  def majorVersion: Int
  def licenceFilename(): String
}

trait RunInfo

object JavaPID {
  lazy val value: String = ProcessHandle.current().pid().toString
}
