/*
 * Stand-in for checksummed file access: a file's content ends in the CRC32C (4 bytes) of what
 * precedes it.
 */
package io.confluent.kafka.storage.checksum

import java.nio.ByteBuffer
import java.nio.channels.{Channels, FileChannel}
import java.nio.file.{Files, OpenOption, Path}
import java.util.zip.CRC32C

/**
 * An open checksummed file.
 */
class CheckedFileIO private (channel: FileChannel) {
  /**
   * Whether the file's last 4 bytes are the CRC of the rest.
   */
  def validate(): Boolean = {
    val bytes = Channels.newInputStream(channel).readAllBytes()
    bytes.length >= 4 && ByteBuffer.wrap(bytes, bytes.length - 4, 4).getInt == CheckedFileIO.crc(bytes, bytes.length - 4)
  }

  def close(): Unit = channel.close()
}

object CheckedFileIO {
  def open(path: Path, options: OpenOption*): CheckedFileIO = new CheckedFileIO(FileChannel.open(path, options: _*))

  /**
   * Writes `bytes` followed by their CRC.
   */
  def write(path: Path, bytes: Array[Byte]): Unit =
    Files.write(path, bytes ++ ByteBuffer.allocate(4).putInt(crc(bytes, bytes.length)).array())

  private def crc(bytes: Array[Byte], length: Int): Int = {
    val crc32c = new CRC32C
    crc32c.update(bytes, 0, length)
    crc32c.getValue.toInt
  }
}
