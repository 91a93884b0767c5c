/*
 * Stand-in for the file calls wrapper: goes straight to java.nio.file.Files.
 */
package io.confluent.kafka.availability

import java.nio.file.{DirectoryStream, Files, Path}

/**
 * The file calls the tier tasks make.
 */
object FilesWrapper {
  def newDirectoryStream(dir: Path): DirectoryStream[Path] = Files.newDirectoryStream(dir)

  def deleteIfExists(path: Path): Boolean = Files.deleteIfExists(path)
}
