/*
 * The durability events' base, and the health check event.
 */
package kafka.durability.events

import kafka.tier.TopicIdPartition

/**
 * A durability event: what a node reports about a partition in an epoch. Written to the
 * durability audit topics in Java serialization.
 */
abstract class AbstractDurabilityEvent(topicIdPartition: TopicIdPartition, epoch: Int) extends Serializable {
  def topicIdPartition(): TopicIdPartition = topicIdPartition

  def epoch(): Int = epoch

  /** The event's type name. */
  def eventType: String = getClass.getSimpleName

  override def toString: String = s"$eventType($topicIdPartition, epoch $epoch)"
}

/**
 * A health check from node `nodeId`, sent at `sentTimeMs`.
 */
class HealthCheckEvent(topicIdPartition: TopicIdPartition, epoch: Int, nodeId: Int, sentTimeMs: Long)
  extends AbstractDurabilityEvent(topicIdPartition, epoch) {
  def nodeId(): Int = nodeId

  def sentTimeMs(): Long = sentTimeMs
}
