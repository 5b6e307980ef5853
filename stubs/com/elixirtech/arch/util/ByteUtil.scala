// Stand-in for the maker's com.elixirtech.arch.util.ByteUtil.
package com.elixirtech.arch.util

object ByteUtil {
  def toHex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 0xff}%02x").mkString
}
