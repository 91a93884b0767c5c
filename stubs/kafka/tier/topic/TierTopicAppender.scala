/*
 * Stand-in for the tier topic appender: hands each event straight to its partition's tier state.
 */
package kafka.tier.topic

import kafka.server.ReplicaManager
import kafka.tier.domain.AbstractTierMetadata
import kafka.tier.state.TierPartitionState.AppendResult

import java.util.concurrent.CompletableFuture

/**
 * Appends to the tier states of the partitions of `replicaManager`.
 */
class TierTopicAppender(replicaManager: ReplicaManager) {
  /**
   * Completes with the tier state's result, or NOT_TIERABLE when the partition has no log.
   */
  def addMetadata(event: AbstractTierMetadata): CompletableFuture[AppendResult.Value] =
    CompletableFuture.completedFuture(replicaManager.getLog(event.topicIdPartition().topicPartition())
      .map(_.tierPartitionState.append(event))
      .getOrElse(AppendResult.NOT_TIERABLE))
}
