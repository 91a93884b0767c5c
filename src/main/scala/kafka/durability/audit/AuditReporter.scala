/*
 * The audit reporter: where the validators send each durability lapse they find.
 */
package kafka.durability.audit

import kafka.tier.TopicIdPartition
import kafka.utils.Logging

import scala.collection.mutable

/**
 * One durability lapse: the partition, what was lost, and the metadata of the record that showed it.
 */
case class AuditReport(topicIdPartition: TopicIdPartition, lapse: String, metadata: String)

/**
 * Logs each durability lapse at error level and keeps it for its host to read.
 */
class AuditReporter extends Logging {
  private val kept = mutable.ArrayBuffer[AuditReport]()

  /** Reports a lapse on `topicIdPartition`. */
  def report(topicIdPartition: TopicIdPartition, lapse: String, metadata: String): Unit = {
    error(s"Durability lapse on $topicIdPartition: $lapse ($metadata)")
    kept += AuditReport(topicIdPartition, lapse, metadata)
  }

  /** The lapses reported so far, oldest first. */
  def reports(): Seq[AuditReport] = kept.toSeq
}
