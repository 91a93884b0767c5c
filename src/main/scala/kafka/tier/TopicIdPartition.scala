/*
 * A partition named both by its topic name and by its topic id, as the tier and durability
 * classes key their state.
 */
package kafka.tier

import org.apache.kafka.common.TopicPartition

import java.util.UUID

/**
 * A topic partition together with its topic id.
 */
case class TopicIdPartition(topic: String, topicId: UUID, partition: Int) {
  def topicPartition(): TopicPartition = new TopicPartition(topic, partition)

  override def toString: String = s"$topic-$partition:$topicId"
}
