/*
 * Example host, durability half: part of the stand-in for the broker. It plays the audit consumer
 * that hands each controller durability audit record to the materializer.
 */
package kafka.example

import kafka.durability.audit.AuditReporter
import kafka.durability.db.DurabilityDB
import kafka.durability.db.kraft.KRaftPartitionState
import kafka.durability.events.{Deserializer, HealthCheckEvent}
import kafka.durability.events.controller.kraft._
import kafka.durability.materialization.ControllerDurabilityEventsMaterialize
import kafka.tier.TopicIdPartition
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.utils.Time
import org.apache.kafka.raft.OffsetAndEpoch

import java.util.UUID
import scala.collection.mutable

/**
 * Materializes a few KRaft durability events of node 1, the leader of epoch 1, and prints the
 * outcome.
 */
object DurabilityExample {
  def run(): Unit = {
    val metadata = TopicIdPartition("__cluster_metadata", new UUID(0L, 1L), 0)
    val db = new DurabilityDB(Some(1))
    db.addKRaftPartitionState(KRaftPartitionState(metadata, None, None, mutable.Map(), Map(), 0L, -1L, false, None))
    val reporter = new AuditReporter
    val materializer = new ControllerDurabilityEventsMaterialize(db, reporter, Time.SYSTEM)
    val snapshot = new OffsetAndEpoch(100L, 1)
    val events = Seq(
      new HealthCheckEvent(metadata, 1, 1, Time.SYSTEM.milliseconds()),
      new KRaftLeaderChangeEvent(metadata, 1, 1, true, 1, Some(mutable.Map(1 -> 0L)), Some(0L), Set(1, 2), 0L, 0L),
      new KRaftHWMChangeEvent(metadata, 1, 1, true, 120L, Map(1 -> 150L, 2 -> 120L), 0L),
      new KRaftLogSnapshotGenerationEvent(metadata, 1, 1, true, Some(1), Some(120L), 0L, 150L, snapshot),
      new KRaftLogStartOffsetChangeEvent(metadata, 1, 1, true, Some(1), Some(120L), 100L, 150L, Some(snapshot)),
      // The lapse: node 1 restarts with its log ending below offset 150, which it had reached in epoch 1.
      new KRaftNodeStartUpEvent(metadata, 1, 1, true, Some(1), Some(120L), 100L, 90L, Some(snapshot)))
    events.zipWithIndex.foreach { case (event, offset) =>
      val (key, value) = Deserializer.serialize(event)
      val record = new ConsumerRecord("controller-durability-audit", 0, offset.toLong, key, value)
      println(s"${event.eventType} -> materialize returned ${materializer.materialize(record)}")
    }
    println(s"Last health check: ${db.fetchHealthCheck().map(_.sentTimeMs())}")
    println(s"Partition state: ${db.fetchKRaftPartitionState(metadata).get}")
    reporter.reports().foreach(report => println(s"Lapse reported: ${report.lapse} (${report.metadata})"))
  }
}
