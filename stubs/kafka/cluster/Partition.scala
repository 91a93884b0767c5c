/*
 * Stand-in for the broker's partition: its log and leadership facts as given.
 */
package kafka.cluster

import kafka.log.AbstractLog
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.raft.OffsetAndEpoch

/**
 * A partition with its log, if any, and the metadata offset and epoch it was created at.
 */
case class Partition(topicPartition: TopicPartition,
                     log: Option[AbstractLog],
                     isUncleanLeader: Boolean,
                     metadataOffsetAndEpoch: Option[OffsetAndEpoch])
