/*
 * The failures that tier tasks raise and map to a delay, a retry, a failed state or a stop.
 */
package kafka.tier.exceptions

import kafka.tier.TopicIdPartition

/** The snapshot interval has not elapsed; retry after `delayTimeMs`. */
class TierSnapshotDelayedRetryException(msg: String, val delayTimeMs: Long) extends RuntimeException(msg)

/** The tier metadata is not ready yet; retry later. */
class TierMetadataRetriableException(msg: String) extends RuntimeException(msg)

/** An object store call failed and may succeed later. */
class TierObjectStoreRetriableException(msg: String, cause: Throwable) extends RuntimeException(msg, cause)

/** An append was refused by a tier partition state in error. */
class TierSnapshotFailedException(msg: String) extends RuntimeException(msg)

/** An append was fenced by a restore of the tier state. */
class TierSnapshotRestoreFencedException(msg: String) extends RuntimeException(msg)

/** The task was fenced by a newer leader or a partition error. */
class TierSnapshotFencedException(msg: String) extends RuntimeException(msg) {
  def this(msg: String, cause: Throwable) = {
    this(msg)
    initCause(cause)
  }
}

/** The partition can no longer be tiered. */
class NotTierablePartitionException(topicIdPartition: TopicIdPartition)
  extends RuntimeException(s"$topicIdPartition is not tierable")

/** The last taken snapshot is not committed yet. */
class TierSnapshotMostRecentSnapshotNotYetCommitted(msg: String) extends RuntimeException(msg)

/** The committed snapshot is missing from the object store. */
class TierSnapshotLastTakenSnapshotNotPresentAtObjectStoreException(msg: String) extends RuntimeException(msg)

/** A local snapshot file failed its checksum. */
class TierSnapshotChecksumValidationFailedException(msg: String) extends RuntimeException(msg) {
  def this(msg: String, cause: Throwable) = {
    this(msg)
    initCause(cause)
  }
}

/** Data was corrupted on its way to the object store. */
class E2EChecksumInvalidException(msg: String) extends RuntimeException(msg)

/** The snapshots directory holds a file that is not a snapshot. */
class TierSnapshotUnexpectedFileInSnapshotsDirException(msg: String) extends RuntimeException(msg)
