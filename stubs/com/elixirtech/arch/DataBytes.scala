// Stand-in for the maker's com.elixirtech.arch.DataBytes: a response body, whole or streamed.
package com.elixirtech.arch

import java.io.{File, FileInputStream}

import monix.eval.Task
import monix.reactive.Observable

sealed trait DataBytes

final case class SyncDataBytes(bytes: Array[Byte]) extends DataBytes

final case class ObservableDataBytes(ob: Observable[Array[Byte]]) extends DataBytes

object DataBytes {
  val ChunkSize = 8192

  def apply(bytes: Array[Byte]): DataBytes = SyncDataBytes(bytes)

  def apply(file: File): DataBytes =
    ObservableDataBytes(Observable.fromInputStream(Task(new FileInputStream(file)), ChunkSize))
}
