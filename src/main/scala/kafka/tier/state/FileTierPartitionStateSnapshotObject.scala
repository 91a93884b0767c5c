/*
 * A tier partition state snapshot: its id and time, encoded in its file name.
 */
package kafka.tier.state

import java.util.UUID

/**
 * A snapshot, stored in a file named `<snapshotId>_<snapshotTimestampMs>.snapshot`.
 */
case class FileTierPartitionStateSnapshotObject(snapshotId: UUID, snapshotTimestampMs: Long) {
  def fileName: String = s"${snapshotId}_$snapshotTimestampMs.snapshot"
}

object FileTierPartitionStateSnapshotObject {
  private val SnapshotName = """([0-9a-f-]{36})_(\d+)\.snapshot""".r

  def isSnapshotFile(name: String): Boolean = SnapshotName.matches(name)

  /**
   * Reads a snapshot back from its file name.
   */
  def decodeSnapshotName(name: String): FileTierPartitionStateSnapshotObject = name match {
    case SnapshotName(id, timestampMs) => FileTierPartitionStateSnapshotObject(UUID.fromString(id), timestampMs.toLong)
  }
}

/**
 * Header values of the tier partition state.
 */
object Header {
  /** The snapshot id when there is no snapshot. */
  val SNAPSHOT_ID_EMPTY: UUID = new UUID(0, 0)
}
