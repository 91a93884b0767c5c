/*
 * Stand-in for the broker's tier tasks scheduler, the tier half of the example host: calls a
 * metadata snapshot task's transition over the other stand-ins for two snapshot cycles.
 */
package kafka.example

import kafka.cluster.Partition
import kafka.log.AbstractLog
import kafka.server.ReplicaManager
import kafka.tier.TopicIdPartition
import kafka.tier.fetcher.CancellationContext
import kafka.tier.state.TierPartitionState
import kafka.tier.store.TierObjectStore
import kafka.tier.tasks.config.{SnapshotTaskConfig, TierTasksConfig}
import kafka.tier.tasks.snapshot.{MetadataSnapshotMetrics, MetadataSnapshotTask}
import kafka.tier.tasks.snapshot.MetadataSnapshotTask.{BeforeLeaderSnapshotState, BeforeMetadataSnapshotState}
import kafka.tier.topic.TierTopicAppender
import org.apache.kafka.common.utils.{Time, Utils}
import org.apache.kafka.raft.OffsetAndEpoch

import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.function.Supplier
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

/**
 * Runs two snapshot cycles, the clock moved two days between them, in a temporary directory.
 */
object TierSnapshotExample {
  /** The system clock moved forward by `offsetMs`. */
  private object Clock extends Time {
    var offsetMs = 0L
    def milliseconds(): Long = Time.SYSTEM.milliseconds() + offsetMs
    def nanoseconds(): Long = Time.SYSTEM.nanoseconds() + TimeUnit.MILLISECONDS.toNanos(offsetMs)
    /**
     * sleep only moves offsetMs forward, so both readings jump by ms at once. Time.SYSTEM's sleep
     * instead blocks the thread.
     */
    def sleep(ms: Long): Unit = offsetMs += ms
    def waitObject(obj: Object, condition: Supplier[java.lang.Boolean], deadlineMs: Long): Unit =
      Time.SYSTEM.waitObject(obj, condition, deadlineMs)
  }

  def run(): Unit = {
    val root = Files.createTempDirectory("tier-example")
    val logDir = Files.createDirectories(root.resolve("orders-0")).toFile
    val tip = TopicIdPartition("orders", UUID.randomUUID(), 0)
    val tierState = new TierPartitionState(logDir, Clock, 1)
    val replicaManager = new ReplicaManager(
      Partition(tip.topicPartition(), Some(new AbstractLog(logDir, tierState)), false, Some(new OffsetAndEpoch(10, 1))))
    val appender = new TierTopicAppender(replicaManager)
    val store = new TierObjectStore(Files.createDirectories(root.resolve("store")))
    val config = TierTasksConfig(1000, Some(new SnapshotTaskConfig(TimeUnit.HOURS.toMillis(1), 1000, 1)))
    val task = new MetadataSnapshotTask(new CancellationContext, tip, BeforeLeaderSnapshotState(1),
      MetadataSnapshotMetrics(None, None, None, None, None), 1)

    def step(): Unit = {
      Await.result(task.transition(Clock, appender, store, replicaManager, config, None)(ExecutionContext.global), 10.seconds)
      println(s"  ${task.state.getClass.getSimpleName}")
    }

    println(s"  ${task.state.getClass.getSimpleName}")
    step()
    for (cycle <- 1 to 2) {
      println(s"Cycle $cycle")
      do step() while (!task.state.isInstanceOf[BeforeMetadataSnapshotState] && !task.ctx.isCancelled)
      println(s"  store objects: ${store.listObject("", false).keySet}")
      Clock.sleep(TimeUnit.DAYS.toMillis(2))
    }
    Utils.delete(root.toFile)
  }
}
