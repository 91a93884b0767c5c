/*
 * The base of the durability materializers, which apply durability audit records to the
 * durability database.
 */
package kafka.durability.materialization

import kafka.durability.audit.AuditReporter
import kafka.durability.db.DurabilityDB
import kafka.durability.events.HealthCheckEvent
import kafka.utils.Logging
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.utils.Time

/**
 * Applies durability audit records to `db`; a child's validator reports lapses to `reporter`.
 */
abstract class AbstractDurabilityEventsMaterialize(val db: DurabilityDB, reporter: AuditReporter, time: Time)
  extends Logging {
  /** The validator the child's handlers call. */
  private[materialization] val validator: AnyRef

  /** Applies one audit record; true when it was applied or acknowledged. */
  def materialize(record: ConsumerRecord[Array[Byte], Array[Byte]]): Boolean

  /** Records this node's health check in the database. */
  protected def materializeHealthCheck(event: HealthCheckEvent): Unit = db.addHealthCheck(event)
}
