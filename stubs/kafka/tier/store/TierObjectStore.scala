/*
 * Stand-in for the object store: keeps each object as a file under a local folder, its key being
 * its path there.
 */
package kafka.tier.store

import kafka.tier.exceptions.TierObjectStoreRetriableException
import kafka.tier.store.objects.ObjectType
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata

import java.io.{File, IOException}
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.{Collections, TreeMap}
import scala.util.Using

/**
 * An object store in `root`.
 */
class TierObjectStore(root: Path) {
  import TierObjectStore.KeyAndVersion

  /**
   * Copies `file` to the object's path; a failed copy may be retried.
   */
  def putObject(metadata: TierPartitionStateSnapshotMetadata, file: File, objectType: ObjectType): Unit = {
    val target = root.resolve(metadata.toPath("", objectType))
    try {
      Files.createDirectories(target.getParent)
      Files.copy(file.toPath, target, StandardCopyOption.REPLACE_EXISTING)
    } catch {
      case e: IOException => throw new TierObjectStoreRetriableException(s"Put of $target failed", e)
    }
  }

  /**
   * The keys under `prefix`, sorted, each with no versions.
   */
  def listObject(prefix: String, getVersions: Boolean): java.util.Map[String, java.util.List[String]] = {
    val keys = new TreeMap[String, java.util.List[String]]()
    Using.resource(Files.walk(root)) { _.filter(Files.isRegularFile(_)).forEach { path =>
      val key = root.relativize(path).toString
      if (key.startsWith(prefix)) keys.put(key, Collections.emptyList())
    }}
    keys
  }

  def deleteVersions(keys: java.util.List[KeyAndVersion]): Unit = keys.forEach(k => Files.deleteIfExists(root.resolve(k.key)))
}

object TierObjectStore {
  /** An object's key. */
  case class KeyAndVersion(key: String)
}
