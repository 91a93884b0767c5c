/*
 * The durability database's KRaft records: a partition's stored state, and the quorum state.
 */
package kafka.durability.db.kraft

import kafka.tier.TopicIdPartition
import org.apache.kafka.raft.OffsetAndEpoch

import scala.collection.mutable

/**
 * What is known of a KRaft partition's log: the leader's and this node's high watermark, the epoch
 * chain (epoch to start offset), the epoch leaders, this node's log start and last fetch offsets,
 * whether that fetch offset grew in the current epoch, and this node's latest snapshot.
 */
case class KRaftPartitionState(topicIdPartition: TopicIdPartition,
                               leaderHighWatermark: Option[Long],
                               localHighWatermark: Option[Long],
                               epochChain: mutable.Map[Int, Long],
                               epochLeaderIds: Map[Int, Int],
                               localLogStartOffset: Long,
                               lastKnownFetchOffset: Long,
                               hasFetchOffsetIncreasedInCurrentEpoch: Boolean,
                               localLatestSnapshotId: Option[OffsetAndEpoch])

/**
 * The quorum as this node knows it: its local epoch and the leader of each epoch.
 */
class KRaftQuorumState {
  private[db] var localEpoch: Option[Int] = None
  private[db] val epochLeaders = mutable.Map[Int, Int]()

  /** A copy of the epoch to leader id map, which later changes do not touch. */
  def epochLeaderIds(): Map[Int, Int] = epochLeaders.toMap

  override def toString: String = s"KRaftQuorumState(localEpoch=$localEpoch, epochLeaderIds=$epochLeaders)"
}
