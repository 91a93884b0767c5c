/*
 * The broker durability events' base; the controller materializer only refuses them.
 */
package kafka.durability.events.broker

import kafka.durability.events.AbstractDurabilityEvent
import kafka.tier.TopicIdPartition

/**
 * A durability event reported by a broker about one of its partitions.
 */
abstract class AbstractBrokerDurabilityEvent(topicIdPartition: TopicIdPartition, epoch: Int)
  extends AbstractDurabilityEvent(topicIdPartition, epoch)
