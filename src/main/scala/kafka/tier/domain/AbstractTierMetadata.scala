/*
 * Events of the tier topic that record a metadata snapshot upload.
 */
package kafka.tier.domain

import kafka.tier.TopicIdPartition
import kafka.tier.state.{FileTierPartitionStateSnapshotObject, OffsetAndEpoch}

import java.util.{Optional, UUID}

/**
 * An event of a partition, written under a tier epoch.
 */
abstract class AbstractTierMetadata {
  def topicIdPartition(): TopicIdPartition

  def tierEpoch: Int
}

/**
 * Starts a snapshot upload; `messageId` names the snapshot to take.
 */
class TierMetadataSnapshotUploadInitiate(topicIdPartition: TopicIdPartition,
                                         val tierEpoch: Int,
                                         messageId: UUID,
                                         val stateOffsetAndEpoch: OffsetAndEpoch,
                                         val brokerId: Int) extends AbstractTierMetadata {
  override def topicIdPartition(): TopicIdPartition = topicIdPartition

  def messageId(): UUID = messageId

  override def toString: String = s"SnapshotUploadInitiate(epoch=$tierEpoch, id=$messageId)"
}

/**
 * Records that the snapshot started by `initiate` is uploaded.
 */
class TierMetadataSnapshotUploadComplete(val initiate: TierMetadataSnapshotUploadInitiate,
                                         val snapshotObject: FileTierPartitionStateSnapshotObject,
                                         partitionOffsetAndEpoch: Optional[org.apache.kafka.raft.OffsetAndEpoch])
  extends AbstractTierMetadata {
  override def topicIdPartition(): TopicIdPartition = initiate.topicIdPartition()

  override def tierEpoch: Int = initiate.tierEpoch

  override def toString: String = s"SnapshotUploadComplete($snapshotObject, partition=$partitionOffsetAndEpoch)"
}
