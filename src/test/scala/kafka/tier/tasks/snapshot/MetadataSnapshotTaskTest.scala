/*
 * Tests of the metadata snapshot task, driven through transition as a scheduler drives it, over
 * the stand-ins of the broker parts.
 */
package kafka.tier.tasks.snapshot

import kafka.cluster.Partition
import kafka.log.AbstractLog
import kafka.server.ReplicaManager
import kafka.tier.TopicIdPartition
import kafka.tier.fetcher.CancellationContext
import kafka.tier.state.{FileTierPartitionStateSnapshotObject, TierPartitionState}
import kafka.tier.store.TierObjectStore
import kafka.tier.store.objects.ObjectType
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata
import kafka.tier.tasks.config.{SnapshotTaskConfig, TierTasksConfig}
import kafka.tier.tasks.snapshot.MetadataSnapshotTask._
import kafka.tier.topic.TierTopicAppender
import org.apache.kafka.common.utils.{MockTime, Utils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}
import scala.jdk.CollectionConverters._
import scala.util.Try

class MetadataSnapshotTaskTest {
  /**
   * A manual clock; time.sleep moves it forward without waiting, which the pause test depends on.
   */
  private val time = new MockTime()
  private val root = Files.createTempDirectory("snapshot-task")
  private val logDir = Files.createDirectories(root.resolve("log")).toFile
  /**
   * Snapshot files land here. The folder does not exist until the first snapshot is initiated.
   */
  private val snapshotsDir = new File(logDir, "snapshots")
  private val tip = TopicIdPartition("topic", UUID.randomUUID(), 0)
  /**
   * Tier epoch 1: a task created with leader epoch 0 is fenced.
   */
  private val tierState = new TierPartitionState(logDir, time, 1)
  private val replicaManager = new ReplicaManager(Partition(tip.topicPartition(), Some(new AbstractLog(logDir, tierState)), false, None))
  private val store = new TierObjectStore(Files.createDirectories(root.resolve("store")))
  private val intervalMs = 60000L
  /**
   * The first value of SnapshotTaskConfig is the pause the task sets after a failed garbage
   * collection, as shown by the check on pausedUntilMs.
   */
  private val config = TierTasksConfig(1000, Some(new SnapshotTaskConfig(intervalMs, 1000, 1)))

  @AfterEach
  def tearDown(): Unit = Utils.delete(root.toFile)

  private def newTask(state: MetadataSnapshotTaskState): MetadataSnapshotTask =
    new MetadataSnapshotTask(new CancellationContext, tip, state, MetadataSnapshotMetrics(None, None, None, None, None), 1)

  /**
   * Runs one transition on the global execution context, waits at most ten seconds, and returns
   * the task's new state.
   */
  private def step(task: MetadataSnapshotTask): MetadataSnapshotTaskState =
    Await.result(task.transition(time, new TierTopicAppender(replicaManager), store, replicaManager, config, None)(ExecutionContext.global), 10.seconds).state

  /**
   * All object keys in the store, relative to its root.
   */
  private def objects: Set[String] = store.listObject("", false).keySet.asScala.toSet

  /** Puts an object of a snapshot taken `ageMs` ago and returns its key. */
  private def putObject(ageMs: Long): String = {
    val file = Files.createTempFile(root, "object", "").toFile
    // The snapshot's timestamp is set ageMs before the mock clock's current time, so garbage
    // collection sees it as that old.
    val metadata = TierPartitionStateSnapshotMetadata(tip, FileTierPartitionStateSnapshotObject(UUID.randomUUID(), time.milliseconds - ageMs))
    store.putObject(metadata, file, ObjectType.TIER_PARTITION_STATE_METADATA_SNAPSHOT)
    // The returned key matches what listObject reports for the same object.
    metadata.toPath("", ObjectType.TIER_PARTITION_STATE_METADATA_SNAPSHOT)
  }

  @Test
  def testFullCycle(): Unit = {
    val expired = putObject(TimeUnit.DAYS.toMillis(2))
    val retained = putObject(TimeUnit.HOURS.toMillis(1))
    val task = newTask(BeforeLeaderSnapshotState(1))
    // The states go from before-leader to before-snapshot, then to snapshot (the file is written),
    // after-snapshot (uploaded) and garbage collection, and finally back to before-snapshot.
    assertEquals(BeforeMetadataSnapshotState(1), step(task))
    val snapshotId = step(task).asInstanceOf[MetadataSnapshotState].snapshotInitiate.messageId()
    assertEquals(1, snapshotsDir.list().length)
    assertTrue(step(task).isInstanceOf[AfterMetadataSnapshotState])
    val uploaded = (objects -- Set(expired, retained)).head
    assertTrue(uploaded.contains(snapshotId.toString))
    assertEquals(MetadataSnapshotGarbageCollectionState(1), step(task))
    assertEquals(snapshotId, tierState.lastCommittedSnapshotId)
    // Once the upload is committed, the local snapshot file is gone.
    assertEquals(0, snapshotsDir.list().length)
    assertEquals(BeforeMetadataSnapshotState(1), step(task))
    // The two-day-old object is collected, while the one-hour-old one and the new upload remain.
    assertEquals(Set(retained, uploaded), objects)
  }

  @Test
  def testFencingAndCorruptionCancel(): Unit = {
    val fenced = newTask(BeforeLeaderSnapshotState(0))
    // Leader epoch 0 is below the tier epoch 1, so the state does not move and the task is
    // cancelled.
    assertEquals(BeforeLeaderSnapshotState(0), step(fenced))
    assertTrue(fenced.ctx.isCancelled)

    val task = newTask(BeforeMetadataSnapshotState(1))
    val state = step(task)
    // Overwriting the file breaks its trailing checksum, so the next step cancels the task, flags
    // an error and uploads nothing.
    Files.write(snapshotsDir.listFiles().head.toPath, "corrupt".getBytes)
    assertEquals(state, step(task))
    assertTrue(task.ctx.isCancelled)
    assertTrue(task.isErrorState())
    assertEquals(Set.empty, objects)

    // A snapshot that fails to read is closed all the same.
    val unreadable = newTask(BeforeMetadataSnapshotState(1))
    val snapshotId = step(unreadable).asInstanceOf[MetadataSnapshotState].snapshotInitiate.messageId().toString
    val file = snapshotsDir.listFiles().find(_.getName.contains(snapshotId)).get.toPath
    Files.delete(file)
    // A directory in place of the file makes reading it fail.
    Files.createDirectory(file)
    step(unreadable)
    assertTrue(unreadable.ctx.isCancelled)
    // Linux-only check: no descriptor in /proc/self/fd still points at the path, so the failed
    // read left nothing open.
    assertFalse(new File("/proc/self/fd").listFiles().exists(fd => Try(Files.readSymbolicLink(fd.toPath)).toOption.contains(file)))
  }

  @Test
  def testFailureDelayAndGcRecovery(): Unit = {
    val task = newTask(BeforeMetadataSnapshotState(1))
    // In ERROR status every append fails, so the task stays in the failed state and sets a pause.
    tierState.setStatus(TierPartitionState.Status.ERROR)
    assertEquals(FailedMetadataSnapshotState(1), step(task))
    assertEquals(FailedMetadataSnapshotState(1), step(task))
    assertTrue(task.pausedUntilMs.nonEmpty)
    tierState.setStatus(TierPartitionState.Status.ONLINE)
    assertEquals(BeforeMetadataSnapshotState(1), step(task))

    (1 to 3).foreach(_ => step(task))
    Utils.delete(root.resolve("store").resolve(tip.topicId.toString).toFile)
    assertEquals(BeforeMetadataSnapshotState(1), step(task))
    assertTrue(task.isErrorState())

    assertEquals(BeforeMetadataSnapshotState(1), step(task))
    // A failed garbage collection pauses the task for intervalMs from the current high-resolution
    // time.
    assertEquals(Some(time.hiResClockMs() + intervalMs), task.pausedUntilMs)
    time.sleep(intervalMs)
    (1 to 3).foreach(_ => step(task))
    assertTrue(task.isErrorState())
    // One clean step after the pause clears the error, and the task is never cancelled.
    assertEquals(BeforeMetadataSnapshotState(1), step(task))
    assertFalse(task.isErrorState())
    assertFalse(task.ctx.isCancelled)
  }

  @Test
  def testSearchSnapshotByUuidPicksEarliest(): Unit = {
    val id = UUID.randomUUID()
    Files.createDirectories(snapshotsDir.toPath)
    // Two files share id, with timestamps 200 and 100. A third has another id and an older
    // timestamp of 50, and a non-snapshot file sits beside them.
    Seq(FileTierPartitionStateSnapshotObject(id, 200), FileTierPartitionStateSnapshotObject(id, 100),
      FileTierPartitionStateSnapshotObject(UUID.randomUUID(), 50)).foreach(s => new File(snapshotsDir, s.fileName).createNewFile())
    new File(snapshotsDir, "other.tmp").createNewFile()
    // The search returns the match with timestamp 100: the earliest for this id, not the oldest
    // file. It skips other.tmp.
    assertEquals(Some(FileTierPartitionStateSnapshotObject(id, 100)), searchSnapshotByUuid(id, snapshotsDir.toPath).map(_._2))
  }
}
