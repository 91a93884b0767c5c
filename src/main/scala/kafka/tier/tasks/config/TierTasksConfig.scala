/*
 * Settings of the tier tasks and of the metadata snapshot task.
 */
package kafka.tier.tasks.config

/**
 * The longest retry backoff, and the snapshot settings when snapshots are enabled.
 */
case class TierTasksConfig(maxRetryBackoffMs: Int, snapshotTaskConfig: Option[SnapshotTaskConfig])

/**
 * How often a snapshot is taken, how often the tier state is committed, and how many days
 * older snapshot objects are kept.
 */
class SnapshotTaskConfig(val intervalMs: Long, val snapshotCommitIntervalMs: Int, retentionDays: Int) {
  def retentionDays(): Int = retentionDays
}
