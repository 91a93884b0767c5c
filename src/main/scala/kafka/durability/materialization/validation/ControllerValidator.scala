/*
 * Validation of the controller's KRaft durability events against the stored partition state.
 */
package kafka.durability.materialization.validation

import kafka.durability.audit.AuditReporter
import kafka.durability.db.DurabilityDB
import kafka.durability.db.kraft.KRaftPartitionState
import kafka.durability.events.AbstractDurabilityEvent
import kafka.durability.events.controller.kraft._
import org.apache.kafka.common.utils.Time

/**
 * Compares each KRaft event with the stored partition state and reports through `auditReporter`
 * every lapse that shows committed data lost. The event's values come first, the stored state's
 * where the event has none.
 */
class ControllerValidator(auditReporter: AuditReporter, db: DurabilityDB, time: Time) {

  /** The log end offset is below the leader high watermark, or the epoch chain differs. */
  def validateKRaftLeaderChangeEventFromLeader(event: KRaftLeaderChangeEvent, state: KRaftPartitionState,
                                               metadata: String): Unit = {
    state.leaderHighWatermark.filter(event.logEndOffset() < _).foreach(hwm =>
      report(event, s"log end offset ${event.logEndOffset()} is below the leader high watermark $hwm", metadata))
    validateEpochChain(event, state, metadata)
  }

  /** The epoch chain differs. */
  def validateKRaftLeaderChangeEventFromNonLeader(event: KRaftLeaderChangeEvent, state: KRaftPartitionState,
                                                  metadata: String): Unit =
    validateEpochChain(event, state, metadata)

  /** The high watermark falls below the leader high watermark. */
  def validateKRaftHWMChangeEventFromLeader(event: KRaftHWMChangeEvent, state: KRaftPartitionState,
                                            metadata: String): Unit =
    state.leaderHighWatermark.filter(event.highWatermark() < _).foreach(hwm =>
      report(event, s"high watermark ${event.highWatermark()} is below the leader high watermark $hwm", metadata))

  /** This node's fetch offset falls below its last known fetch offset in the same epoch. */
  def validateKRaftHWMChangeEventFromNonLeader(event: KRaftHWMChangeEvent, state: KRaftPartitionState,
                                               metadata: String): Unit =
    if (db.getKRaftLocalEpoch().contains(event.epoch())) {
      db.getKRaftLocalNodeId().flatMap(event.quorumFetchOffsets().get).filter(_ < state.lastKnownFetchOffset)
        .foreach(offset => report(event, s"fetch offset $offset is below the last known fetch offset " +
          s"${state.lastKnownFetchOffset}", metadata))
    }

  /** The log start offset passes the latest snapshot's end offset or the high watermark. */
  def validateKRaftLogStartOffsetChangeEvent(event: KRaftLogStartOffsetChangeEvent, state: KRaftPartitionState,
                                             metadata: String, isStale: Boolean): Unit = {
    val logStartOffset = event.logStartOffset()
    event.latestSnapshotId.orElse(state.localLatestSnapshotId).filter(logStartOffset > _.offset()).foreach(id =>
      report(event, s"log start offset $logStartOffset passes the snapshot end offset ${id.offset()}", metadata))
    validateHighWatermark(event, "log start offset", logStartOffset, event.highWatermarkOpt(), state, metadata)
  }

  /** The new snapshot's end offset passes the high watermark. */
  def validateKRaftLogSnapshotGenerationEvent(event: KRaftLogSnapshotGenerationEvent, state: KRaftPartitionState,
                                              metadata: String, isStale: Boolean): Unit =
    validateHighWatermark(event, "snapshot end offset", event.newSnapshotId().offset(), event.highWatermarkOpt(),
      state, metadata)

  /** Unless stale: the log end offset is below a fetch offset that grew in the current epoch. */
  def validateKRaftNodeStartUpEvent(event: KRaftNodeStartUpEvent, state: KRaftPartitionState, metadata: String,
                                    isStale: Boolean): Unit =
    if (!isStale && state.hasFetchOffsetIncreasedInCurrentEpoch && event.logEndOffset() < state.lastKnownFetchOffset) {
      report(event, s"log end offset ${event.logEndOffset()} is below the last known fetch offset " +
        s"${state.lastKnownFetchOffset}", metadata)
    }

  /** An epoch of the event's chain starts at another offset than in the stored chain. */
  private def validateEpochChain(event: KRaftLeaderChangeEvent, state: KRaftPartitionState, metadata: String): Unit =
    for (chain <- event.epochChainOpt(); (epoch, start) <- chain; stored <- state.epochChain.get(epoch) if stored != start)
      report(event, s"epoch $epoch starts at offset $start, stored start offset $stored", metadata)

  /** `offset` passes the high watermark (the event's, else this node's stored one). */
  private def validateHighWatermark(event: AbstractDurabilityEvent, name: String, offset: Long,
                                    highWatermarkOpt: Option[Long], state: KRaftPartitionState, metadata: String): Unit =
    highWatermarkOpt.orElse(state.localHighWatermark).filter(offset > _).foreach(hwm =>
      report(event, s"$name $offset passes the high watermark $hwm", metadata))

  private def report(event: AbstractDurabilityEvent, lapse: String, metadata: String): Unit =
    auditReporter.report(event.topicIdPartition(), lapse, metadata)
}
