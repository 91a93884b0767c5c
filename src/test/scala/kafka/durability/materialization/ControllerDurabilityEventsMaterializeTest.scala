/*
 * Tests of the controller durability materializer, fed encoded audit records as the audit
 * consumer feeds them.
 */
package kafka.durability.materialization

import kafka.durability.audit.AuditReporter
import kafka.durability.db.DurabilityDB
import kafka.durability.db.kraft.KRaftPartitionState
import kafka.durability.events.{AbstractDurabilityEvent, Deserializer, HealthCheckEvent}
import kafka.durability.events.broker.AbstractBrokerDurabilityEvent
import kafka.durability.events.controller.kraft._
import kafka.tier.TopicIdPartition
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.utils.MockTime
import org.apache.kafka.raft.OffsetAndEpoch
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.UUID
import scala.collection.mutable

/**
 * A broker durability event; testRefusals expects the materializer to return false for it, so only
 * controller events are taken.
 */
class BrokerEvent(tip: TopicIdPartition) extends AbstractBrokerDurabilityEvent(tip, 1)

/**
 * Neither a broker nor a controller event; testRefusals expects it to be refused as well.
 */
class OtherEvent(tip: TopicIdPartition) extends AbstractDurabilityEvent(tip, 1)

class ControllerDurabilityEventsMaterializeTest {
  /**
   * Stored state is keyed by this partition. An event for partition 1 of the same topic is
   * refused, and no state is created for it.
   */
  private val tip = TopicIdPartition("__cluster_metadata", new UUID(0L, 1L), 0)
  /**
   * The stored starting point. Its seventh field, -1, reappears in testNodeStartUp, where a
   * follower start-up leaves it untouched.
   */
  private val empty = KRaftPartitionState(tip, None, None, mutable.Map(), Map(), 0L, -1L, false, None)
  /**
   * These tests treat node 1 as this node: a health check from node 2 is dropped and one from node
   * 1 is kept.
   */
  private val db = new DurabilityDB(Some(1))
  private val reporter = new AuditReporter
  private val materializer = new ControllerDurabilityEventsMaterialize(db, reporter, new MockTime)
  /**
   * Bumped before each record is built, so a test's first record has offset 1. The metadata check
   * at the end of testValidatorReportsLapses relies on this.
   */
  private var offset = 0L
  // The materializer updates a state that already exists; it does not create one, as the refused
  // other-partition event shows.
  db.addKRaftPartitionState(empty)

  /**
   * Serializes the event into the key and value the audit consumer would read and wraps them in a
   * record at the next offset. A true result means the event was taken, not that state changed:
   * the stale leader change in testRefusals returns true and alters nothing.
   */
  private def materialize(event: AbstractDurabilityEvent): Boolean = {
    val (key, value) = Deserializer.serialize(event)
    offset += 1
    materializer.materialize(new ConsumerRecord("durability-audit", 0, offset, key, value))
  }

  /**
   * Throws if no state is stored for tip. The constructor adds one, so it is there in every test.
   */
  private def state(): KRaftPartitionState = db.fetchKRaftPartitionState(tip).get

  private def snap(offset: Long, epoch: Int): Option[OffsetAndEpoch] = Some(new OffsetAndEpoch(offset, epoch))

  /**
   * The leader flag is derived from node == leader. An empty chain becomes None rather than an
   * empty map.
   */
  private def leaderChange(epoch: Int, node: Int, leader: Int, chain: Map[Int, Long] = Map(), hwm: Option[Long] = None,
                           voters: Set[Int] = Set(), lso: Long = 0L, leo: Long = 0L) =
    new KRaftLeaderChangeEvent(tip, epoch, node, node == leader, leader,
      if (chain.isEmpty) None else Some(mutable.Map.from(chain)), hwm, voters, lso, leo)

  private def hwmChange(epoch: Int, node: Int, hwm: Long, fetch: Map[Int, Long] = Map()) =
    // Always flagged as sent by the leader, with 0L as the last argument.
    new KRaftHWMChangeEvent(tip, epoch, node, true, hwm, fetch, 0L)

  private def lsoChange(epoch: Int, hwm: Option[Long], lso: Long, leo: Long, snapshot: Option[OffsetAndEpoch]) =
    new KRaftLogStartOffsetChangeEvent(tip, epoch, 1, true, Some(1), hwm, lso, leo, snapshot)

  private def snapshot(epoch: Int, hwm: Option[Long], leo: Long, snapshot: Option[OffsetAndEpoch]) =
    // snapshot.get throws on None; every caller passes Some.
    new KRaftLogSnapshotGenerationEvent(tip, epoch, 1, true, Some(1), hwm, 0L, leo, snapshot.get)

  private def startUp(epoch: Int, node: Int, leader: Boolean, hwm: Long, leo: Long) =
    // The log start offset is fixed at 3 and the snapshot at offset 20 of the event's own epoch.
    // This is why testNodeStartUp expects 3L and snap(20, 4).
    new KRaftNodeStartUpEvent(tip, epoch, node, leader, Some(2), Some(hwm), 3L, leo, snap(20, epoch))

  @Test
  def testHealthCheckRecordedOnlyFromThisNode(): Unit = {
    assertTrue(materialize(new HealthCheckEvent(tip, 1, 2, 100L)))
    assertEquals(None, db.fetchHealthCheck())
    assertTrue(materialize(new HealthCheckEvent(tip, 1, 1, 200L)))
    assertEquals(Some(200L), db.fetchHealthCheck().map(_.sentTimeMs()))
  }

  @Test
  def testLeaderChange(): Unit = {
    assertTrue(materialize(leaderChange(1, node = 2, leader = 2, Map(1 -> 0L), Some(10L), voters = Set(1, 2))))
    assertEquals(Some(1), db.getKRaftLocalEpoch())
    // Epoch 1 falls out of the 100-epoch window; epoch 102 starts above the high watermark.
    assertTrue(materialize(leaderChange(102, node = 1, leader = 1, Map(1 -> 0L, 101 -> 45L, 102 -> 50L), Some(48L),
      lso = 5L, leo = 70L)))
    // The state keeps the leader's own log start and end (5 and 70) and records epoch 102 as led
    // by node 1. The earlier epoch-1 event from node 2, with high watermark 10, leaves no trace
    // here.
    assertEquals(KRaftPartitionState(tip, None, Some(48L), mutable.Map(101 -> 45L), Map(102 -> 1), 5L, 70L, false, None),
      state())
    assertEquals(Some(102), db.getKRaftLocalEpoch())
  }

  @Test
  def testHighWatermarkChange(): Unit = {
    materialize(leaderChange(3, node = 2, leader = 2, voters = Set(1)))
    assertTrue(materialize(hwmChange(3, node = 2, 40L, Map(1 -> 35L, 2 -> 50L))))
    // From the fetch map {1 -> 35, 2 -> 50}, the log end field takes 35, node 1's entry, not the
    // leader's own 50. Epoch 3 is recorded as led by node 2.
    assertEquals(KRaftPartitionState(tip, Some(40L), None, mutable.Map(), Map(3 -> 2), 0L, 35L, true, None), state())
  }

  @Test
  def testLogStartOffsetChange(): Unit = {
    assertTrue(materialize(lsoChange(1, Some(20L), 10L, 30L, snap(15, 1))))
    // A leader's log start change fills both high watermark fields with 20. It keeps log start 10,
    // log end 30 and the snapshot, and it sets the local epoch.
    assertEquals(KRaftPartitionState(tip, Some(20L), Some(20L), mutable.Map(), Map(1 -> 1), 10L, 30L, false, snap(15, 1)),
      state())
    assertEquals(Some(1), db.getKRaftLocalEpoch())
  }

  @Test
  def testSnapshotGeneration(): Unit = {
    assertTrue(materialize(snapshot(2, Some(50L), 60L, snap(40, 2))))
    assertTrue(materialize(snapshot(2, Some(70L), 80L, snap(65, 2))))
    // The second snapshot event replaces the first outright: 70, 80 and snap(65, 2) win, and only
    // one epoch-leader entry remains.
    assertEquals(KRaftPartitionState(tip, Some(70L), Some(70L), mutable.Map(), Map(2 -> 1), 0L, 80L, true, snap(65, 2)),
      state())
  }

  @Test
  def testNodeStartUp(): Unit = {
    assertTrue(materialize(startUp(4, node = 2, leader = true, 30L, 40L)))
    // A start-up from leader node 2 sets only the leader high watermark and the epoch leader. The
    // local epoch stays unset.
    assertEquals(empty.copy(leaderHighWatermark = Some(30L), epochLeaderIds = Map(4 -> 2)), state())
    assertEquals(None, db.getKRaftLocalEpoch())
    assertTrue(materialize(startUp(4, node = 1, leader = false, 28L, 35L)))
    // Node 1's follower start-up adds its high watermark 28, log start 3 and snapshot. The log end
    // stays at -1 and the epoch leader stays node 2.
    assertEquals(KRaftPartitionState(tip, Some(30L), Some(28L), mutable.Map(), Map(4 -> 2), 3L, -1L, false, snap(20, 4)),
      state())
    assertEquals(Some(4), db.getKRaftLocalEpoch())
  }

  @Test
  def testRefusals(): Unit = {
    val other = tip.copy(partition = 1)
    assertFalse(materialize(new KRaftHWMChangeEvent(other, 1, 1, true, 5L, Map(), 0L)))
    assertEquals(None, db.fetchKRaftPartitionState(other))
    assertEquals(None, db.getKRaftLocalEpoch())
    assertFalse(materialize(new BrokerEvent(tip)))
    assertFalse(materialize(new OtherEvent(tip)))
    assertEquals(empty, state())
    materialize(leaderChange(5, node = 1, leader = 1))
    val before = state()
    // Epoch 4 arrives after epoch 5 is known, so it is accepted but changes neither the state, the
    // epoch leaders nor the local epoch.
    assertTrue(materialize(leaderChange(4, node = 2, leader = 2, voters = Set(1))))
    assertEquals(before, state())
    assertEquals(Map(5 -> 1), db.kraftQuorumState().epochLeaderIds())
    assertEquals(Some(5), db.getKRaftLocalEpoch())
  }

  @Test
  def testValidatorReportsLapses(): Unit = {
    // Fixed stored state: high watermarks 100, epoch 4 starting at 50 and epoch 5 at 90, log end
    // 120, snapshot at 80.
    val stored = KRaftPartitionState(tip, Some(100L), Some(100L), mutable.Map(4 -> 50L, 5 -> 90L), Map(5 -> 1), 0L,
      120L, true, snap(80, 4))
    db.setKRaftLocalEpoch(5)
    db.addKRaftEpochLeader(5, 1)
    // Each pair gives the number of lapses one event should add. For example, the first start-up's
    // log end 110 lies below the stored 120 and adds one. With 125 it adds none, and the stale
    // epoch-4 start-up is not judged.
    Seq(
      // Leader change from the leader: log end below the leader high watermark.
      1 -> leaderChange(5, node = 1, leader = 1, Map(5 -> 90L), Some(100L), leo = 99L),
      0 -> leaderChange(5, node = 1, leader = 1, Map(5 -> 90L), Some(100L), leo = 130L),
      // Leader change from another node: epoch chain differs.
      1 -> leaderChange(5, node = 2, leader = 1, Map(4 -> 60L, 5 -> 90L), Some(100L)),
      0 -> leaderChange(5, node = 2, leader = 1, Map(4 -> 50L, 5 -> 90L), Some(100L)),
      // High watermark change from the leader, and from another node (this node's fetch offset).
      1 -> hwmChange(5, node = 1, 90L),
      0 -> hwmChange(5, node = 1, 110L),
      1 -> hwmChange(5, node = 2, 130L, Map(1 -> 110L)),
      0 -> hwmChange(5, node = 2, 130L, Map(1 -> 125L)),
      // Log start offset past the stored snapshot, past the stored high watermark.
      1 -> lsoChange(5, None, 85L, 130L, None),
      1 -> lsoChange(5, None, 105L, 130L, snap(110, 5)),
      0 -> lsoChange(5, None, 70L, 130L, None),
      // Snapshot past the stored high watermark.
      1 -> snapshot(5, None, 130L, snap(110, 5)),
      0 -> snapshot(5, None, 130L, snap(95, 5)),
      // Start-up below the fetch offset that grew in this epoch, unless stale.
      1 -> startUp(5, node = 1, leader = true, 100L, 110L),
      0 -> startUp(5, node = 1, leader = true, 100L, 125L),
      0 -> startUp(4, node = 1, leader = true, 100L, 110L)
    ).foreach { case (lapses, event) =>
      // Restored before every case so each event is judged against the same stored state, not
      // against what the previous case left behind.
      db.addKRaftPartitionState(stored)
      // Reports accumulate across cases, so each case is measured as a difference.
      val before = reporter.reports().size
      materialize(event)
      assertEquals(lapses, reporter.reports().size - before, s"$event at offset $offset")
    }
    // The first report comes from the first case, whose record has offset 1 on the topic built in
    // materialize.
    assertEquals("Controller Durability audits topic durability-audit, partition 0, offset 1",
      reporter.reports().head.metadata)
  }
}
