/*
 * The durability database, kept in memory: this node's id, the KRaft quorum state, the KRaft
 * partition states and this node's last health check.
 */
package kafka.durability.db

import kafka.durability.db.kraft.{KRaftPartitionState, KRaftQuorumState}
import kafka.durability.events.HealthCheckEvent
import kafka.tier.TopicIdPartition

import scala.collection.mutable

/**
 * The durability database of the node `localNodeId` (None when unknown).
 */
class DurabilityDB(localNodeId: Option[Int]) {
  private val quorumState = new KRaftQuorumState
  private val partitionStates = mutable.Map[TopicIdPartition, KRaftPartitionState]()
  private var healthCheck: Option[HealthCheckEvent] = None

  def getKRaftLocalNodeId(): Option[Int] = localNodeId

  def getKRaftLocalEpoch(): Option[Int] = quorumState.localEpoch

  def setKRaftLocalEpoch(epoch: Int): Unit = quorumState.localEpoch = Some(epoch)

  def kraftQuorumState(): KRaftQuorumState = quorumState

  def addKRaftEpochLeader(epoch: Int, leaderId: Int): Unit = quorumState.epochLeaders(epoch) = leaderId

  def fetchKRaftEpochLeader(epoch: Int): Option[Int] = quorumState.epochLeaders.get(epoch)

  /** Drops the leaders of the epochs below `epoch`. */
  def truncateKRaftEpochLeaders(epoch: Int): Unit = quorumState.epochLeaders.filterInPlace((e, _) => e >= epoch)

  def fetchKRaftPartitionState(topicIdPartition: TopicIdPartition): Option[KRaftPartitionState] =
    partitionStates.get(topicIdPartition)

  /** Stores a partition's state, replacing the old one; the first one registers the partition. */
  def addKRaftPartitionState(state: KRaftPartitionState): Unit = partitionStates(state.topicIdPartition) = state

  /** Records this node's latest health check. */
  def addHealthCheck(event: HealthCheckEvent): Unit = healthCheck = Some(event)

  def fetchHealthCheck(): Option[HealthCheckEvent] = healthCheck
}
