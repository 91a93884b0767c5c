/*
 * The KRaft durability events: what a node of the controller quorum reports about the metadata
 * log at a leader change, a high-watermark change, a log start offset change, a snapshot and a
 * start-up. Snapshot ids are kept as (offset, epoch) pairs, as OffsetAndEpoch is not serializable.
 */
package kafka.durability.events.controller.kraft

import kafka.durability.events.AbstractDurabilityEvent
import kafka.tier.TopicIdPartition
import org.apache.kafka.raft.OffsetAndEpoch

import scala.collection.mutable

/**
 * A KRaft event from node `nodeId`, which was the leader when it reported if `isFromLeader`.
 */
abstract class AbstractKRaftDurabilityEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int,
                                            isFromLeader: Boolean)
  extends AbstractDurabilityEvent(topicIdPartition, epoch) {
  def nodeId(): Int = nodeId

  def isFromLeader(): Boolean = isFromLeader
}

/**
 * `newLeaderId` was elected for the epoch, with the votes of `yesVoters`. Carries the reporter's
 * epoch chain (epoch to start offset), high watermark and log offsets.
 */
class KRaftLeaderChangeEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int, isFromLeader: Boolean,
                             newLeaderId: Int, epochChainOpt: Option[mutable.Map[Int, Long]],
                             highWatermarkOpt: Option[Long], yesVoters: Set[Int], logStartOffset: Long,
                             logEndOffset: Long)
  extends AbstractKRaftDurabilityEvent(topicIdPartition, epoch, nodeId, isFromLeader) {
  def newLeaderId(): Int = newLeaderId

  def epochChainOpt(): Option[mutable.Map[Int, Long]] = epochChainOpt

  def highWatermarkOpt(): Option[Long] = highWatermarkOpt

  def yesVoters(): Set[Int] = yesVoters

  def logStartOffset(): Long = logStartOffset

  def logEndOffset(): Long = logEndOffset
}

/**
 * The high watermark moved; carries each voter's fetch offset (node id to offset) as reported.
 */
class KRaftHWMChangeEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int, isFromLeader: Boolean,
                          highWatermark: Long, quorumFetchOffsets: Map[Int, Long], logStartOffset: Long)
  extends AbstractKRaftDurabilityEvent(topicIdPartition, epoch, nodeId, isFromLeader) {
  def highWatermark(): Long = highWatermark

  def quorumFetchOffsets(): Map[Int, Long] = quorumFetchOffsets

  def logStartOffset(): Long = logStartOffset
}

/**
 * A KRaft event that reports the reporter's log: the epoch's leader as it knows it, its high
 * watermark and its log start and end offsets.
 */
abstract class AbstractKRaftLogEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int, isFromLeader: Boolean,
                                     leaderIdOpt: Option[Int], highWatermarkOpt: Option[Long], logStartOffset: Long,
                                     logEndOffset: Long)
  extends AbstractKRaftDurabilityEvent(topicIdPartition, epoch, nodeId, isFromLeader) {
  def leaderIdOpt(): Option[Int] = leaderIdOpt

  def highWatermarkOpt(): Option[Long] = highWatermarkOpt

  def logStartOffset(): Long = logStartOffset

  def logEndOffset(): Long = logEndOffset
}

/**
 * The reporter's log start offset moved.
 */
class KRaftLogStartOffsetChangeEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int,
                                     isFromLeader: Boolean, leaderIdOpt: Option[Int], highWatermarkOpt: Option[Long],
                                     logStartOffset: Long, logEndOffset: Long, latestSnapshot: Option[OffsetAndEpoch])
  extends AbstractKRaftLogEvent(topicIdPartition, epoch, nodeId, isFromLeader, leaderIdOpt, highWatermarkOpt,
    logStartOffset, logEndOffset) {
  private val snapshot = latestSnapshot.map(id => (id.offset(), id.epoch()))

  def latestSnapshotId: Option[OffsetAndEpoch] = snapshot.map(id => new OffsetAndEpoch(id._1, id._2))
}

/**
 * The reporter generated the snapshot `newSnapshot`.
 */
class KRaftLogSnapshotGenerationEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int,
                                      isFromLeader: Boolean, leaderIdOpt: Option[Int], highWatermarkOpt: Option[Long],
                                      logStartOffset: Long, logEndOffset: Long, newSnapshot: OffsetAndEpoch)
  extends AbstractKRaftLogEvent(topicIdPartition, epoch, nodeId, isFromLeader, leaderIdOpt, highWatermarkOpt,
    logStartOffset, logEndOffset) {
  private val snapshot = (newSnapshot.offset(), newSnapshot.epoch())

  def newSnapshotId(): OffsetAndEpoch = new OffsetAndEpoch(snapshot._1, snapshot._2)
}

/**
 * The reporter started up.
 */
class KRaftNodeStartUpEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int,
                            isFromLeader: Boolean, leaderIdOpt: Option[Int], highWatermarkOpt: Option[Long],
                            logStartOffset: Long, logEndOffset: Long, latestSnapshot: Option[OffsetAndEpoch])
  extends AbstractKRaftLogEvent(topicIdPartition, epoch, nodeId, isFromLeader, leaderIdOpt, highWatermarkOpt,
    logStartOffset, logEndOffset) {
  private val snapshot = latestSnapshot.map(id => (id.offset(), id.epoch()))

  def latestSnapshotId: Option[OffsetAndEpoch] = snapshot.map(id => new OffsetAndEpoch(id._1, id._2))
}
