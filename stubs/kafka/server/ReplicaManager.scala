/*
 * Stand-in for the broker's replica manager: holds in memory the partitions it is given.
 */
package kafka.server

import kafka.cluster.Partition
import kafka.log.AbstractLog
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.protocol.Errors

/**
 * Looks up the given partitions, all online.
 */
class ReplicaManager(partitions: Partition*) {
  def getPartitionOrError(topicPartition: TopicPartition): Either[Errors, Partition] =
    partitions.find(_.topicPartition == topicPartition).toRight(Errors.UNKNOWN_TOPIC_OR_PARTITION)

  def onlinePartition(topicPartition: TopicPartition): Option[Partition] = getPartitionOrError(topicPartition).toOption

  def getLog(topicPartition: TopicPartition): Option[AbstractLog] = onlinePartition(topicPartition).flatMap(_.log)
}
