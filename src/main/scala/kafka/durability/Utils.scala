/*
 * Small helpers shared by the durability classes.
 */
package kafka.durability

import org.apache.kafka.clients.consumer.ConsumerRecord

/**
 * Durability helpers.
 */
object Utils {
  /** A consumer record's topic, partition and offset, as text for reports and logs. */
  def consumerRecordMetadata(record: ConsumerRecord[_, _]): String =
    s"${record.topic()}, partition ${record.partition()}, offset ${record.offset()}"
}
