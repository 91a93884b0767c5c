/*
 * Stand-in for the tier partition state: in memory, taking the snapshot events appended to it and
 * writing snapshot files into `<log dir>/snapshots/`.
 */
package kafka.tier.state

import io.confluent.kafka.storage.checksum.CheckedFileIO
import kafka.tier.domain.{AbstractTierMetadata, TierMetadataSnapshotUploadComplete, TierMetadataSnapshotUploadInitiate}
import org.apache.kafka.common.utils.Time

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID

/**
 * The tier state of the partition whose log is in `logDir`, at `tierEpoch`.
 */
class TierPartitionState(logDir: File, time: Time, val tierEpoch: Int) {
  import TierPartitionState._

  private var currentStatus: Status = Status.ONLINE
  var lastSnapshotId: UUID = Header.SNAPSHOT_ID_EMPTY
  var lastCommittedSnapshotId: UUID = Header.SNAPSHOT_ID_EMPTY
  var lastSnapshotTimestampMs: Long = -1L
  var lastLocalMaterializedSrcOffsetAndEpoch: OffsetAndEpoch = OffsetAndEpoch(-1L, -1)

  def status(): Status = currentStatus

  def setStatus(status: Status): Unit = currentStatus = status

  /**
   * Takes an event: FAILED while in error, FENCED from an older epoch. An accepted initiate writes
   * the snapshot file; an accepted complete records its snapshot as the last and committed one.
   */
  def append(event: AbstractTierMetadata): AppendResult.Value = synchronized {
    if (currentStatus.hasError) AppendResult.FAILED
    else if (event.tierEpoch < tierEpoch) AppendResult.FENCED
    else {
      event match {
        case initiate: TierMetadataSnapshotUploadInitiate =>
          val snapshot = FileTierPartitionStateSnapshotObject(initiate.messageId(), time.milliseconds)
          val dir = Files.createDirectories(logDir.toPath.resolve("snapshots"))
          val text = s"tierEpoch=$tierEpoch materialized=$lastLocalMaterializedSrcOffsetAndEpoch\n"
          CheckedFileIO.write(dir.resolve(snapshot.fileName), text.getBytes(StandardCharsets.UTF_8))
        case complete: TierMetadataSnapshotUploadComplete =>
          lastSnapshotId = complete.snapshotObject.snapshotId
          lastCommittedSnapshotId = lastSnapshotId
          lastSnapshotTimestampMs = complete.snapshotObject.snapshotTimestampMs
      }
      lastLocalMaterializedSrcOffsetAndEpoch = OffsetAndEpoch(lastLocalMaterializedSrcOffsetAndEpoch.offset + 1, tierEpoch)
      AppendResult.ACCEPTED
    }
  }
}

object TierPartitionState {
  /** Outcomes of an append. */
  object AppendResult extends Enumeration {
    val ACCEPTED, FAILED, NOT_TIERABLE, FENCED, RESTORE_FENCED = Value
  }

  /** Whether the state can take appends. */
  sealed abstract class Status(val hasError: Boolean)

  object Status {
    case object ONLINE extends Status(false)
    case object ERROR extends Status(true)
  }
}
