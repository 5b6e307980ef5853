/*
 * Captures everything written to System.err once constructed, optionally echoing it to the
 * original stream, and sends each complete line to the error log; text after the last newline
 * waits in the buffer.
 */
package ambience.module

import java.io.{OutputStream, PrintStream}

import com.elixirtech.arch.LoggingHelper2

class SystemErrorLogging(retainStdErr: Boolean) extends LoggingHelper2 {
  val original: PrintStream = System.err
  val buffer = new StringBuffer()

  val loggedOutputStream: OutputStream = new OutputStream {
    override def write(i: Int): Unit = {
      if (retainStdErr) original.write(i)

      // Each byte becomes one char, so multi-byte characters written this way are not decoded.
      buffer.append((i & 0xff).toChar)
      sendCompleteLines()
    }

    override def write(b: Array[Byte], off: Int, len: Int): Unit = {
      if (retainStdErr) original.write(b, off, len)

      buffer.append(new String(b, off, len))
      sendCompleteLines()
    }
  }

  val loggedPrintStream = new PrintStream(loggedOutputStream, true)
  System.setErr(loggedPrintStream)

  def sendCompleteLines(): Unit = {
    var idx = buffer.indexOf("\n")

    while (idx >= 0) {
      val chars = new Array[Char](idx)
      buffer.getChars(0, idx, chars, 0)
      log.error(new String(chars))
      buffer.delete(0, idx + 1)
      idx = buffer.indexOf("\n")
    }
  }
}
