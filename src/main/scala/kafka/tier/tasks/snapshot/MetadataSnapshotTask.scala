/*
 * Uploads a partition's tier partition state snapshot to the object store, records the upload in
 * the tier topic and prunes older uploaded snapshots, all as a chain of immutable state objects.
 * Each call to the task's transition hands the current state to its own transition, which returns
 * a Future of the next state; the task stores that state and maps each failure to a delay, a
 * backoff retry, a failed state, an error state or cancellation. The normal path runs leadership
 * check, initiate event, local file lookup with checksum check and upload, complete event with
 * local file deletion, garbage collection, and then back to the pre-snapshot state. Shared state
 * is the mutable state field, the CancellationContext and the error flags inherited from TierTask.
 * A new transition should start only after the previous Future completes, because each completion
 * overwrites state.
 */
package kafka.tier.tasks.snapshot

import io.confluent.kafka.availability.FilesWrapper
import io.confluent.kafka.storage.checksum.CheckedFileIO
import kafka.log.AbstractLog
import kafka.server.ReplicaManager
import kafka.tier.domain.{AbstractTierMetadata, TierMetadataSnapshotUploadComplete, TierMetadataSnapshotUploadInitiate}
import kafka.tier.exceptions._
import kafka.tier.fetcher.CancellationContext
import kafka.tier.state.{FileTierPartitionStateSnapshotObject, Header, TierPartitionState}
import kafka.tier.store.TierObjectStore.KeyAndVersion
import kafka.tier.store.objects.{FragmentType, ObjectType}
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata
import kafka.tier.store.TierObjectStore
import kafka.tier.tasks.config.TierTasksConfig
import kafka.tier.topic.TierTopicAppender
import kafka.tier.tasks.TierTask
import kafka.tier.TopicIdPartition
import kafka.utils.Logging
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.Time
import org.apache.kafka.storage.internals.utils.Throttler

import java.io.File
import java.nio.file.{DirectoryStream, NoSuchFileException, Path, StandardOpenOption}
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors
import scala.compat.java8.OptionConverters._
import scala.compat.java8.FutureConverters._
import scala.concurrent.{ExecutionContext, Future, blocking}

/**
 * States:
 * - BeforeLeaderSnapshotState
 *   Inspect the cluster metadata and if leadership conditions have been met
 *   advance to BeforeMetadataSnapshotState
 * - BeforeMetadataSnapshotState
 *   Emit TierMetadataSnapshotUploadInitiate to tier topic, advance to MetadataSnapshotState.
 * - FailedMetadataSnapshotState
 *   Check if the tier partition state is free of errors again. If so, move to
 *   BeforeMetadataSnapshotState if tier epoch has not changed,
 *   BeforeLeaderSnapshotState otherwise.
 * - MetadataSnapshotGarbageCollectionState
 *   Delete snapshot objects older than the last committed snapshot and past retention from object store,
 *   advance to BeforeMetadataSnapshotState
 * - MetadataSnapshotState
 *   Validate the FTPS snapshot file
 *   Upload FTPS snapshot to object store as FTPS metadata
 *   Advance to AfterMetadataSnapshotState
 * - AfterMetadataSnapshotState
 *   Emit TierMetadataSnapshotUploadComplete to tier topic.
 *   Delete the local snapshot file.
 *   Advance to MetadataSnapshotGarbageCollectionState
 */
final class MetadataSnapshotTask(override val ctx: CancellationContext,
                                 override val topicIdPartition: TopicIdPartition,
                                 var state: MetadataSnapshotTask.MetadataSnapshotTaskState,
                                 snapshotMetrics: MetadataSnapshotMetrics,
                                 val brokerId: Int)
  extends TierTask[MetadataSnapshotTask](snapshotMetrics.retryRateOpt) with Logging {
  import MetadataSnapshotTask._
  override def loggerName: String = classOf[MetadataSnapshotTask].getName
  /**
   * Does nothing and keeps the current state when the context is cancelled or no snapshot config
   * is present. Otherwise it runs the current state's transition and then reacts to the outcome.
   * On success it replaces state with the result and returns this task. On failure the recover
   * block picks the first matching case, so the order of the cases decides which handling wins.
   */
  override def transition(time: Time,
                          tierTopicAppender: TierTopicAppender,
                          tierObjectStore: TierObjectStore,
                          replicaManager: ReplicaManager,
                          config: TierTasksConfig,
                          throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[MetadataSnapshotTask] = {
    (if (!ctx.isCancelled && config.snapshotTaskConfig.nonEmpty)
      state.transition(ctx,
        topicIdPartition,
        snapshotMetrics,
        brokerId,
        time,
        tierTopicAppender,
        tierObjectStore,
        replicaManager,
        config,
        throttler)
    else
      Future.successful(state)
      ).map { result =>
      // Runs before state is replaced, so the check below still sees the state that was just left,
      // not the new one.
      onSuccessfulTransition()

      // clear the error state on successful transition from GC state to a new BeforeMetadataSnapshotState
      if (state.isInstanceOf[MetadataSnapshotGarbageCollectionState] &&
        result.isInstanceOf[BeforeMetadataSnapshotState] && isErrorState())
        // Only the error set for a missing committed snapshot (see that case below) is cleared,
        // and only after a full garbage collection pass has ended back at
        // BeforeMetadataSnapshotState.
        clearErrorState(classOf[TierSnapshotLastTakenSnapshotNotPresentAtObjectStoreException])
      state = result
      this
    }.recover {
      // If a fenced or a not tierable exception is caught, we stop the task.
      case e: TierSnapshotDelayedRetryException =>
        // Thrown by BeforeMetadataSnapshotState when the snapshot interval has not yet elapsed;
        // the task waits out exactly the remaining milliseconds and keeps its current state.
        delayTask(e.delayTimeMs.toInt, time.hiResClockMs())
        this
      // Covers epoch lag and unclean or recovering partitions; the state is unchanged, so the same
      // check runs again after the backoff.
      case e: TierMetadataRetriableException =>
        retryTaskLater(config.maxRetryBackoffMs, 0, time.hiResClockMs(), e)
        this
      case e: TierObjectStoreRetriableException =>
        // Object store failures also count toward the exceptions rate metric, if one is
        // configured, before the same backoff retry.
        snapshotMetrics.exceptionsRateOpt.foreach(_.mark())
        retryTaskLater(config.maxRetryBackoffMs, 0, time.hiResClockMs(), e)
        this
      case e: TierSnapshotFailedException =>
        warn(s"Attempting to create snapshot for $topicIdPartition failed, will retry the snapshot process " +
          s"after maximum ${ config.maxRetryBackoffMs } ms", e)
        retryTaskLater(config.maxRetryBackoffMs, 0, time.hiResClockMs(), e)
        // The failed state keeps the current leader epoch, so FailedMetadataSnapshotState can
        // later tell whether leadership moved on.
        state = FailedMetadataSnapshotState(state.leaderEpoch)
        this
      case e: TierSnapshotRestoreFencedException =>
        info(s"$topicIdPartition encountered metadata fencing due to state restoration, stopping " +
          s"snapshot process and marking to be in error", e)
        // Unlike the plain failure above, no backoff retry is scheduled here; the task only moves
        // to the failed state.
        state = FailedMetadataSnapshotState(state.leaderEpoch)
        this
      case e: TierSnapshotFencedException =>
        info(s"$topicIdPartition was fenced, stopping tier metadata snapshot process", e)
        // Cancelling the context makes later transition calls return the state unchanged, which
        // ends the process for this partition.
        ctx.cancel()
        this
      case e: NotTierablePartitionException =>
        info(s"$topicIdPartition is not tierable, stopping tier metadata snapshot process", e)
        ctx.cancel()
        this
      // The guard stops the task only when the replica manager no longer holds a log for the
      // partition; a missing file while the log still exists falls through to the catch-all case
      // and marks an error.
      case e: NoSuchFileException if replicaManager.getLog(topicPartition).isEmpty =>
        info(s"Snapshot directory not found during tier snapshot task. " +
          s"This could be due to topic deletion or reassignment. Stopping tier metadata snapshot " +
          s"process.", e)
        ctx.cancel()
        this
      case e: TierSnapshotMostRecentSnapshotNotYetCommitted =>
        info(s"Snapshot ID of most recently taken snapshot was not yet committed to disk " +
          s"via FTPS flush. Delaying garbage collection until the FTPS file is flushed " +
          s"successfully and lastCommitedSnapshotId == lastSnapshotId.", e)
        config.snapshotTaskConfig match {
          case Some(snapshotConfig) =>
            val maximumRetryDelayOnLastSnapshotNotYetCommitted =
              // Example: with a commit interval of 5000 ms the retry is set up with 20000 ms as
              // its maximum delay and 5000 ms as its second argument. The state is forced to the
              // garbage collection state so that the commit check is repeated.
              snapshotConfig.snapshotCommitIntervalMs * 4
            retryTaskLater(maximumRetryDelayOnLastSnapshotNotYetCommitted,
              snapshotConfig.snapshotCommitIntervalMs, time.hiResClockMs(), e)
            state = MetadataSnapshotGarbageCollectionState(state.leaderEpoch)
          case _ =>
            // stop the task if snapshotTaskConfig is None
            info(s"$topicIdPartition task fenced as snapshotTaskConfig is None, stopping tier metadata snapshot process")
            ctx.cancel()
        }
        this
      case e: TierSnapshotLastTakenSnapshotNotPresentAtObjectStoreException =>
        error(s"Latest committed snapshot not found in ObjectStore. This is highly unexpected " +
          s"and may suggest that there are no valid snapshots in ObjectStore. " +
          s"Setting error state and restarting snapshot task to attempt auto-recovery.", e)
        // The error flag stays set until the GC-to-Before transition clears it. Restarting at
        // BeforeMetadataSnapshotState lets a fresh snapshot be uploaded so that a committed
        // snapshot can exist in the store again.
        setErrorState(e)
        state = BeforeMetadataSnapshotState(state.leaderEpoch)
        this
      case e: TierSnapshotChecksumValidationFailedException =>
        // A failed local checksum counts as on-disk corruption and stops the task, whereas the E2E
        // case below counts as network corruption and is only retried.
        snapshotMetrics.onDiskCorruptionOpt.foreach(_.inc())
        error(s"Snapshot process for $topicIdPartition failed due to checksum error. " +
          s"Stopping tier metadata snapshot process and marking to be in error", e)
        // Both cancels the context and records the exception as the task's error state.
        cancelAndSetErrorState(e)
        this
      case e: E2EChecksumInvalidException =>
        snapshotMetrics.onNetworkCorruptionOpt.foreach(_.inc())
        warn(s"Snapshot process for $topicIdPartition failed due to checksum mismatch while " +
             s"trying to upload to object store, will retry the snapshot process " +
             s"after maximum ${ config.maxRetryBackoffMs } ms", e)
        retryTaskLater(config.maxRetryBackoffMs, 0, time.hiResClockMs(), e)
        this
      case e: TierSnapshotUnexpectedFileInSnapshotsDirException =>
        error(s"Unexpected non-snapshot file found in snapshots directory. Only snapshot " +
          s"files should be present in snapshot directory", e)
        // Raised by deleteMostRecentSnapshotAndCleanSnapshotsDir when it meets a file that is not
        // a snapshot; treated as fatal.
        cancelAndSetErrorState(e)
        this
      case e: Throwable =>
        // Must remain last, because it matches every Throwable and would otherwise shadow the
        // specific cases above.
        error(s"$topicIdPartition failed due to unhandled exception, stopping tier metadata snapshot process and marking to be in error", e)
        cancelAndSetErrorState(e)
        this
    }
  }

  /**
   * The state is reported by class name only, so fields such as snapshot paths are left out of the
   * text.
   */
  override def toString(): String = {
    s"SnapshotTask($topicIdPartition, state=${state.getClass.getName}, epoch=${state.leaderEpoch}, " +
      s"cancelled=${ctx.isCancelled})"
  }
}

object MetadataSnapshotTask extends Logging {
  override protected def loggerName: String = classOf[MetadataSnapshotTask].getName

  /**
   * Each state is an immutable value that carries the leader epoch it was created under. Its
   * transition does its work and returns a Future of the next state, or a failed Future whose
   * exception the task's recover block interprets.
   */
  private[snapshot] sealed trait MetadataSnapshotTaskState {
    def leaderEpoch: Int
    def transition(ctx: CancellationContext,
                   topicIdPartition: TopicIdPartition,
                   snapshotMetrics: MetadataSnapshotMetrics,
                   brokerId: Int,
                   time: Time,
                   tierTopicAppender: TierTopicAppender,
                   tierObjectStore: TierObjectStore,
                   replicaManager: ReplicaManager,
                   config: TierTasksConfig,
                   throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState]
    override def toString(): String = s"MetadataSnapshotTask(leaderEpoch: $leaderEpoch)"
  }

  /**
   * First state, which waits until this broker's tier epoch matches the leader epoch the task was
   * created for.
   */
  case class BeforeLeaderSnapshotState(leaderEpoch: Int) extends MetadataSnapshotTaskState {
    override def transition(ctx: CancellationContext,
                            topicIdPartition: TopicIdPartition,
                            snapshotMetrics: MetadataSnapshotMetrics,
                            brokerId: Int,
                            time: Time,
                            tierTopicAppender: TierTopicAppender,
                            tierObjectStore: TierObjectStore,
                            replicaManager: ReplicaManager,
                            config: TierTasksConfig,
                            throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState] = {
      // The lookup runs inside a Future on the given ExecutionContext, so a thrown exception
      // becomes a failed Future for the task to handle.
      Future {
        val partitionOrError = replicaManager.getPartitionOrError(topicIdPartition.topicPartition())
        partitionOrError match {
          case Left(error) =>
            // A partition in error status fences the task, which cancels it.
            throw new TierSnapshotFencedException(s"$topicIdPartition task fenced as partition in error status due to ${ error.exception() }",
              error.exception())

          case Right(partition) =>
            // When the partition has no log yet, the state returns itself and the check is simply
            // repeated on the next transition.
            partition.log.map { log =>
              val tierEpoch = log.tierPartitionState.tierEpoch
              // Example: with leaderEpoch 4, a tier epoch of 5 means a newer leader exists and the
              // task is fenced, while a tier epoch of 3 means the tier state has not caught up and
              // only backs off. Only an equal epoch with no unclean or tier-metadata recovery
              // moves on.
              if (tierEpoch > leaderEpoch) {
                throw new TierSnapshotFencedException(s"$topicIdPartition tierEpoch: " +
                  s"$tierEpoch is greater than leaderEpoch: $leaderEpoch")
              } else if (tierEpoch < leaderEpoch) {
                throw new TierMetadataRetriableException(s"$topicIdPartition " +
                  s"tierEpoch: " + s"$tierEpoch is less than leaderEpoch: " +
                  s"$leaderEpoch, backing off from initiating snapshot")
              } else if (partition.isUncleanLeader) {
                throw new TierMetadataRetriableException(s"$topicIdPartition " +
                  s"is undergoing unclean leader recovery, backing off from initiating snapshot")
              } else if (log.isTierMetadataStateRecovering) {
                throw new TierMetadataRetriableException(s"$topicIdPartition " +
                  s"is undergoing tier metadata recovery, backing off from initiating snapshot")
              } else {
                info(s"$topicIdPartition MetadataSnapshotTask established leadership at leaderEpoch: $leaderEpoch")
                BeforeMetadataSnapshotState(leaderEpoch)
              }
            }.getOrElse(this)
        }
      }
    }
  }

  /**
   * Decides whether a snapshot is due, then writes the initiate event whose id names the local
   * snapshot file that MetadataSnapshotState later looks for.
   */
  case class BeforeMetadataSnapshotState(leaderEpoch: Int) extends MetadataSnapshotTaskState {
    override def transition(ctx: CancellationContext,
                            topicIdPartition: TopicIdPartition,
                            snapshotMetrics: MetadataSnapshotMetrics,
                            brokerId: Int,
                            time: Time,
                            tierTopicAppender: TierTopicAppender,
                            tierObjectStore: TierObjectStore,
                            replicaManager: ReplicaManager,
                            config: TierTasksConfig,
                            throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState] = {
      // The body returns a Future, because the event write is asynchronous, so the nested Future
      // is flattened with flatMap(identity) at the end.
      Future {
        val partitionOrError = replicaManager.getPartitionOrError(topicIdPartition.topicPartition())
        partitionOrError match {
          case Left(error) =>
            throw new TierSnapshotFencedException(s"$topicIdPartition task fenced as partition in error status due to ${ error.exception() }",
              error.exception())

          case Right(partition) =>
            // Exceptions thrown inside this block fail the outer Future, while a missing log
            // yields None and keeps this state.
            partition.log.flatMap { log =>
              if (log.isDeleted)
                throw new NotTierablePartitionException(topicIdPartition)

              // fence the task if snapshotTaskConfig is not present in the config
              if (config.snapshotTaskConfig.isEmpty)
                throw new TierSnapshotFencedException(s"$topicIdPartition task fenced as snapshotTaskConfig is None")

              // check if the last metadata snapshot was taken before configured snapshot interval, and if not,
              // schedule the snapshot task for after the remaining duration of the interval.
              val intervalMs = config.snapshotTaskConfig.get.intervalMs
              // Example: with intervalMs 3600000 and the last snapshot taken 1000000 ms ago, the
              // delay is 2600000 ms and a delayed retry is thrown; a delay of zero or less lets
              // the snapshot proceed.
              val timeMs = time.milliseconds
              val lastSnapshotTimestampMs: Long = log.tierPartitionState.lastSnapshotTimestampMs
              val timeSinceLastSnapshotMs = timeMs - lastSnapshotTimestampMs
              val timeToDelaySnapshotMs = intervalMs - timeSinceLastSnapshotMs

              debug(s"$topicIdPartition intervalMs: $intervalMs lastSnapshotMs: $lastSnapshotTimestampMs " +
                s"timeToDelaySnapshotMs: $timeToDelaySnapshotMs")
              if (timeToDelaySnapshotMs > 0)
                throw new TierSnapshotDelayedRetryException(s"$topicIdPartition delay retry" +
                  s" by $timeToDelaySnapshotMs ms", timeToDelaySnapshotMs)

              // The last locally materialized offset and epoch is read before the event is written
              // and travels inside the initiate event.
              val stateOffset = log.tierPartitionState.lastLocalMaterializedSrcOffsetAndEpoch

              Some((log, stateOffset))
            } match {
              // No log was found, so the state stays as it is.
              case None => Future(this)
              case Some((log, stateOffset)) =>
                val validRandomId: Uuid = Uuid.randomUuid()
                // The random id is copied bit for bit into a java.util.UUID, the type that the
                // initiate event and the later file search use.
                val snapshotId: UUID = new UUID(validRandomId.getMostSignificantBits,
                  validRandomId.getLeastSignificantBits)
                val snapshotInitiate = new TierMetadataSnapshotUploadInitiate(topicIdPartition,
                  leaderEpoch,
                  snapshotId,
                  stateOffset,
                  brokerId)
                // The next state is built only after the append is ACCEPTED; every other append
                // result fails the Future through writeEvent.
                writeEvent(tierTopicAppender, snapshotInitiate, time)
                  .map { _ =>
                    MetadataSnapshotState(leaderEpoch, log.dir, snapshotInitiate)
                  }
            }
        }
      }.flatMap(identity)
    }
  }

  /**
   * A snapshot is in failed state. This state waits for the tier partition state to be free of errors
   * again and then attempts to go back to a state before snapshot is attempted
   */
  case class FailedMetadataSnapshotState(leaderEpoch: Int) extends MetadataSnapshotTaskState {
    /**
     * Chooses where to resume after a failure from the tier partition state's status and epoch,
     * and stays put while the partition has no log.
     */
    override def transition(ctx: CancellationContext,
                            topicIdPartition: TopicIdPartition,
                            snapshotMetrics: MetadataSnapshotMetrics,
                            brokerId: Int,
                            time: Time,
                            tierTopicAppender: TierTopicAppender,
                            tierObjectStore: TierObjectStore,
                            replicaManager: ReplicaManager,
                            config: TierTasksConfig,
                            throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState] = {
      Future {
        replicaManager.getLog(topicIdPartition.topicPartition()).map { log =>
          val tierPartitionState = log.tierPartitionState
          if (tierPartitionState.status().hasError)
            // The task's handler maps this exception to a backoff retry and a new
            // FailedMetadataSnapshotState, so the task keeps polling until the error clears.
            throw new TierSnapshotFailedException(s"Tier partition state has error status, moving to failed state for $topicIdPartition")

          val tierEpoch = tierPartitionState.tierEpoch
          // Example: with leaderEpoch 4, a tier epoch of 5 fences the task, 4 resumes at
          // BeforeMetadataSnapshotState, and 3 goes back to the leadership check.
          if (tierEpoch > leaderEpoch)
            throw new TierSnapshotFencedException(s"tierEpoch: $tierEpoch by ArchiveTask is greater " +
              s"than current state.leaderEpoch: $leaderEpoch by MetadataSnapshotTask for $topicIdPartition")
          else if (tierEpoch == leaderEpoch)
            BeforeMetadataSnapshotState(leaderEpoch)
          else
            BeforeLeaderSnapshotState(leaderEpoch)

        }.getOrElse(this)
      }
    }
  }

  /**
   * Deletes old snapshot objects only while the log exists, is not deleted and its tier partition
   * state reports no error.
   */
  case class MetadataSnapshotGarbageCollectionState(leaderEpoch: Int) extends MetadataSnapshotTaskState {
    override def transition(ctx: CancellationContext,
                            topicIdPartition: TopicIdPartition,
                            snapshotMetrics: MetadataSnapshotMetrics,
                            brokerId: Int,
                            time: Time,
                            tierTopicAppender: TierTopicAppender,
                            tierObjectStore: TierObjectStore,
                            replicaManager: ReplicaManager,
                            config: TierTasksConfig,
                            throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState] = {
      Future {
        val partitionOrError = replicaManager.getPartitionOrError(topicIdPartition.topicPartition())
        partitionOrError match {
          case Left(error) =>
            throw new TierSnapshotFencedException(s"MetadataSnapshotTask fenced " +
              s"as partition in error status due to ${ error.exception() } for $topicIdPartition", error.exception())

          case Right(partition) =>
            partition.log.map { log =>
              if (log.isDeleted)
                throw new NotTierablePartitionException(topicIdPartition)
              if (log.tierPartitionState.status().hasError)
                // A status error moves the task to FailedMetadataSnapshotState through the task's
                // handler rather than stopping it.
                throw new TierSnapshotFailedException(s"TierPartitionState is in ${ log.tierPartitionState.status() } status for $topicIdPartition")
              garbageCollectOlderSnapshots(topicIdPartition, leaderEpoch, log, tierObjectStore, time, config)
            }.getOrElse(this)
        }
      }
    }
  }

  /**
   * Holds the log directory and the initiate event, whose messageId is used to find the local
   * snapshot file in the log directory's snapshots subdirectory.
   */
  case class MetadataSnapshotState(leaderEpoch: Int,
                                   logDir: File,
                                   snapshotInitiate: TierMetadataSnapshotUploadInitiate) extends MetadataSnapshotTaskState {
    override def transition(ctx: CancellationContext,
                            topicIdPartition: TopicIdPartition,
                            snapshotMetrics: MetadataSnapshotMetrics,
                            brokerId: Int,
                            time: Time,
                            tierTopicAppender: TierTopicAppender,
                            tierObjectStore: TierObjectStore,
                            replicaManager: ReplicaManager,
                            config: TierTasksConfig,
                            throttler: Option[Throttler])
                           (implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState] = {
      Future {
        val snapshotDir = snapshotsDir(logDir.toPath)
        // When several files carry the same id, the one with the earliest timestamp is chosen.
        searchSnapshotByUuid(snapshotInitiate.messageId, snapshotDir)
          .map {
            case (path, snapshotObject) =>
              var checksumValid: Boolean = false
              try {
                // The file's checksum is checked before any upload, so a corrupted file never
                // reaches the object store.
                val snapshotIO = CheckedFileIO.open(path, StandardOpenOption.READ)
                try checksumValid = snapshotIO.validate()
                finally snapshotIO.close()
              } catch {
                // Any failure while opening or validating is reported as a checksum validation
                // failure, which the task treats as on-disk corruption and cancels.
                case e: Throwable =>
                  logger.error("Exception: ", e)
                  throw new TierSnapshotChecksumValidationFailedException(
                    "Exception during FTPS snapshot checksum validation", e)
              }

              if (checksumValid) {
                // Marks the upload as blocking for the ExecutionContext, since putObject runs
                // synchronously inside this Future.
                blocking {
                  if (ctx.isCancelled) {
                    // On cancellation the local snapshot and any stray snapshot files are removed
                    // before the fenced exception is thrown, so no orphan file is left behind.
                    deleteMostRecentSnapshotAndCleanSnapshotsDir(path)
                    throw new TierSnapshotFencedException(s"MetadataSnapshotTask is cancelled for $topicIdPartition")
                  }
                  val startTimeMs = time.milliseconds
                  val objectMetadata = new TierPartitionStateSnapshotMetadata(topicIdPartition, snapshotObject)
                  // The object is stored under metadata built from the partition and the decoded
                  // snapshot name; an object store exception propagates to the task's handler.
                  tierObjectStore.putObject(objectMetadata, path.toFile, ObjectType.TIER_PARTITION_STATE_METADATA_SNAPSHOT)
                  info(s"Uploaded tier metadata snapshot with" + s" ${snapshotObject.snapshotId} in ${time.milliseconds - startTimeMs}ms for $topicIdPartition")
                  // Passes along the file path for later deletion and the decoded snapshot object
                  // for the complete event.
                  AfterMetadataSnapshotState(leaderEpoch, path, snapshotInitiate, snapshotObject)
                }
              } else {
                throw new TierSnapshotChecksumValidationFailedException(
                  "Checksum validation of FTPS file failed prior to upload")
              }
          }
          .getOrElse {
            // If no file matches the id, nothing is uploaded and the task returns to
            // BeforeMetadataSnapshotState, which issues a new initiate event with a new id.
            warn(s"No snapshot was found for ${snapshotInitiate.messageId()} in ${snapshotDir} for $topicIdPartition")
            BeforeMetadataSnapshotState(leaderEpoch)
          }
      }
    }
  }

  /**
   * Final step of one snapshot cycle: records completion in the tier topic and removes the local
   * file.
   */
  case class AfterMetadataSnapshotState(leaderEpoch: Int,
                                        snapshotPath: Path,
                                        snapshotInitiate: TierMetadataSnapshotUploadInitiate,
                                        stateSnapshotObject: FileTierPartitionStateSnapshotObject)
  extends MetadataSnapshotTaskState {

    override def transition(ctx: CancellationContext,
                            topicIdPartition: TopicIdPartition,
                            snapshotMetrics: MetadataSnapshotMetrics,
                            brokerId: Int,
                            time: Time,
                            tierTopicAppender: TierTopicAppender,
                            tierObjectStore: TierObjectStore,
                            replicaManager: ReplicaManager,
                            config: TierTasksConfig,
                            throttler: Option[Throttler])
                           (implicit ec: ExecutionContext): Future[MetadataSnapshotTaskState] = {
      // Takes the partition's metadata offset and epoch when the partition is online, and an empty
      // Optional otherwise.
      val partitionCreationOffsetAndEpochOpt: java.util.Optional[org.apache.kafka.raft.OffsetAndEpoch] =
        replicaManager
          .onlinePartition(topicIdPartition.topicPartition())
          .collect {
            case partition =>
              partition.metadataOffsetAndEpoch.asJava
          }.getOrElse(java.util.Optional.empty())
      val snapshotComplete = new TierMetadataSnapshotUploadComplete(snapshotInitiate, stateSnapshotObject, partitionCreationOffsetAndEpochOpt)
      writeEvent(tierTopicAppender, snapshotComplete, time)
        .recover {
          // The local snapshot is deleted even when the append fails, and the original exception
          // is rethrown for the task's handler; so the local file is gone on either outcome.
          case e: Throwable =>
            deleteMostRecentSnapshotAndCleanSnapshotsDir(snapshotPath)
            throw e
        }
        .map { _ =>
          // Success is counted in the upload rate metric only after the complete event is
          // accepted.
          snapshotMetrics.uploadRateOpt.foreach(_.mark())
          deleteMostRecentSnapshotAndCleanSnapshotsDir(snapshotPath)
          // Cleanup of older objects in the store follows every successful upload.
          MetadataSnapshotGarbageCollectionState(leaderEpoch)
        }
    }
  }

  /**
   * Retrieve all metadata snapshot objects from the object store, and delete the metadata snapshot objects
   * older than the last committed snapshot and past the retention period.
   */
  private[snapshot] def garbageCollectOlderSnapshots(topicIdPartition: TopicIdPartition,
                                                     leaderEpoch: Int,
                                                     log: AbstractLog,
                                                     tierObjectStore: TierObjectStore,
                                                     time: Time,
                                                     config: TierTasksConfig): MetadataSnapshotTaskState = {
    // Reads the committed and last taken snapshot ids from the tier partition state and either
    // returns BeforeMetadataSnapshotState or throws.
    val lastCommittedSnapshotId: UUID = log.tierPartitionState.lastCommittedSnapshotId
    // With no committed snapshot there is no reference point, so nothing is deleted.
    if (lastCommittedSnapshotId == null || lastCommittedSnapshotId == Header.SNAPSHOT_ID_EMPTY) {
      info(s"No committed snapshots available for deletion for $topicIdPartition")
      BeforeMetadataSnapshotState(leaderEpoch)
    } else {
      val lastTakenSnapshotId: UUID = log.tierPartitionState.lastSnapshotId
      // Garbage cleaning tier metadata snapshot objects should not be done
      // until the lastCommitedSnapshotId == lastSnapshotId.
      if (!lastCommittedSnapshotId.equals(lastTakenSnapshotId)) {
        val errorMsg = s"Last taken snapshot ${lastTakenSnapshotId} has not yet been committed; garbage clean-up" +
          s" should not commence until ID of last taken FTPS snapshot has been flushed to disk."
        // The task's handler maps this exception to a retry in the garbage collection state,
        // spaced by the configured snapshot commit interval.
        throw new TierSnapshotMostRecentSnapshotNotYetCommitted(errorMsg)
      }

      // iterate through all the metadata snapshot objects present in ObjectStore so that we can delete all the
      // metadata snapshots older than the committed snapshot.
      val snapshotPrefix = TierPartitionStateSnapshotMetadata.pathPrefix("", topicIdPartition)
      // Lists every key under this partition's snapshot prefix and decodes each key's encoded name
      // back into a snapshot object holding its id and timestamp.
      val snapshotObjects: java.util.List[FileTierPartitionStateSnapshotObject] =
        tierObjectStore.listObject(snapshotPrefix, false).keySet().stream()
          .map[FileTierPartitionStateSnapshotObject]((snapshotPath: String) =>
            FileTierPartitionStateSnapshotObject.decodeSnapshotName(TierPartitionStateSnapshotMetadata.extractEncodedName(snapshotPath)))
          .collect(Collectors.toList[FileTierPartitionStateSnapshotObject]())

      debug(s"$topicIdPartition Tier metadata snapshot objects List: $snapshotObjects")

      // The committed snapshot must be among the listed objects, since its timestamp is the
      // deletion boundary.
      val lastCommittedSnapshotInfo: java.util.Optional[FileTierPartitionStateSnapshotObject] = snapshotObjects.stream()
        .filter((snapshotObject: FileTierPartitionStateSnapshotObject) => snapshotObject.snapshotId == lastCommittedSnapshotId)
        .findFirst()
      if (!lastCommittedSnapshotInfo.isPresent) {
        val errorMsg =  s"Committed snapshot ${lastCommittedSnapshotId.toString} for $topicIdPartition " +
          s"is not present at object store"
        throw new TierSnapshotLastTakenSnapshotNotPresentAtObjectStoreException(errorMsg)
      }

      val timeMs = time.milliseconds
      // Example: retentionDays 7 gives 604800000 ms, so the cutoff is that many ms before the
      // current time.
      val retentionMs = TimeUnit.DAYS.toMillis(config.snapshotTaskConfig.get.retentionDays())
      val retentionCutoffTimeMs = timeMs - retentionMs
      debug(s"$topicIdPartition retentionCutoffTimeMs: $retentionCutoffTimeMs " +
        s"currentTime: ${ timeMs } retentionMs: $retentionMs")

      // An object is deleted only when it is both older than the committed snapshot and older than
      // the retention cutoff. The committed snapshot itself never qualifies, since its timestamp
      // is not less than itself, and newer snapshots are always kept.
      val snapshotsToDelete: java.util.List[KeyAndVersion] = snapshotObjects.stream()
        .filter((snapshotObject: FileTierPartitionStateSnapshotObject) => {
          snapshotObject.snapshotTimestampMs < lastCommittedSnapshotInfo.get.snapshotTimestampMs &&
          snapshotObject.snapshotTimestampMs < retentionCutoffTimeMs
        }).map[KeyAndVersion]((snapshotObject: FileTierPartitionStateSnapshotObject) => {
          val objectMetadata = new TierPartitionStateSnapshotMetadata(topicIdPartition, snapshotObject)
          // Each object is turned back into its store path, and those paths are passed to
          // deleteVersions.
          new KeyAndVersion(objectMetadata.toFragmentLocation("", FragmentType.TIER_PARTITION_STATE_METADATA_SNAPSHOT).get.objectPath)
        }).collect(Collectors.toList[KeyAndVersion]())

      if (snapshotsToDelete.isEmpty) {
        info(s"No snapshots to be deleted for $topicIdPartition")
      } else {
        val sb = new StringBuilder
        sb.append(s"Following snapshots are to be deleted for $topicIdPartition\n")
        snapshotsToDelete.forEach((keyAndVersion: KeyAndVersion) => {
          sb.append(keyAndVersion.key).append(" ")
        })
        info(sb.toString())
        // A deletion failure propagates out of this Future to the task's handler.
        tierObjectStore.deleteVersions(snapshotsToDelete)
      }
      BeforeMetadataSnapshotState(leaderEpoch)
    }
  }

  /**
   * Appends one event to the tier topic and maps the append result: ACCEPTED succeeds, and every
   * other result becomes the exception that the task's recover block expects.
   */
  private def writeEvent(tierTopicAppender: TierTopicAppender,
                         event: AbstractTierMetadata,
                         time: Time)(implicit ec: ExecutionContext): Future[Unit] = {
    val startTimeMs = time.milliseconds
    info(s"${event.topicIdPartition} appending $event")
    try {
      // The Java future from addMetadata is converted to a Scala Future so that the result can be
      // matched in map.
      tierTopicAppender.addMetadata(event).toScala.map { appendResult =>
        appendResult match {
          case TierPartitionState.AppendResult.ACCEPTED =>
            info(s"${event.topicIdPartition} completed $event in ${time.milliseconds - startTimeMs}ms")
          case TierPartitionState.AppendResult.FAILED =>
            warn(s"${event.topicIdPartition} Stopping state machine as attempt to transition failed")
            throw new TierSnapshotFailedException(s"${event.topicIdPartition} " +
              s"appendResult: $appendResult, moving to failed state")
          case TierPartitionState.AppendResult.NOT_TIERABLE =>
            throw new NotTierablePartitionException(event.topicIdPartition())
          case TierPartitionState.AppendResult.FENCED =>
            info(s"${event.topicIdPartition} Stopping state machine as attempt to transition was fenced")
            throw new TierSnapshotFencedException(s"${event.topicIdPartition} appendResult: $appendResult")
          case TierPartitionState.AppendResult.RESTORE_FENCED =>
            info(s"${event.topicIdPartition} Stopping state machine as attempt to transition was fenced due to restore")
            throw new TierSnapshotRestoreFencedException(s"${event.topicIdPartition}" +
              s" appendResult: $appendResult")
          // Any result other than the five matched above ends in the task's catch-all case, which
          // cancels the task and sets an error.
          case _ =>
            throw new IllegalStateException(s"${event.topicIdPartition}" +
              s" unexpected appendResult: $appendResult")
        }
      }
    } catch {
      // A synchronous throw from addMetadata is turned into a failed Future, so callers can handle
      // all errors through recover alone.
      case e: Throwable => Future.failed(e)
    }
  }

  /**
   * Search the snapshotsDir for a FTPS snapshot file with a corresponding id to the input snapshotId.
   * Return the path and snapshot object.
   */
  def searchSnapshotByUuid(snapshotId: UUID, snapshotsDir: Path): Option[(Path, FileTierPartitionStateSnapshotObject)] = {
    // break ties on exact snapshotId by taking file with the earliest snapshot timestamp
    var earliestTimestampMs = Long.MaxValue
    // Stays None when no file matches, which the caller treats as a missing snapshot.
    var earliestSnapshot: Option[(Path, FileTierPartitionStateSnapshotObject)] = None
    // A missing directory makes this throw NoSuchFileException, which the task handles according
    // to whether the log still exists.
    val filesStream: DirectoryStream[Path] = FilesWrapper.newDirectoryStream(snapshotsDir)
    try {
      filesStream.forEach { path: Path =>
        // Files that do not look like snapshot files are skipped here, unlike in the cleanup
        // method below.
        if (FileTierPartitionStateSnapshotObject.isSnapshotFile(path.getFileName.toString)) {
          val metadata = FileTierPartitionStateSnapshotObject.decodeSnapshotName(path.getFileName.toString)
          // Example: files with the same id and timestamps 200 and 100 yield the file with
          // timestamp 100, whatever order the directory lists them in.
          if (metadata.snapshotId == snapshotId && metadata.snapshotTimestampMs < earliestTimestampMs) {
            earliestTimestampMs = metadata.snapshotTimestampMs
            earliestSnapshot = Some((path, metadata))
          }
        }
      }
    } finally {
      // The stream is closed even if decoding a name throws.
      filesStream.close()
    }
    earliestSnapshot
  }

  /**
   * Removes the given snapshot and then every other snapshot file in the same directory, so that
   * directory ends up empty whenever it held only snapshot files.
   */
  private[snapshot] def deleteMostRecentSnapshotAndCleanSnapshotsDir(mostRecentSnapshotPath: Path): Unit = {
    // Succeeds whether or not the file is still there.
    FilesWrapper.deleteIfExists(mostRecentSnapshotPath)
    // clean any stray snapshots from snapshot dir
    val filesStream: DirectoryStream[Path] = FilesWrapper.newDirectoryStream(mostRecentSnapshotPath.getParent)
    try {
      filesStream.forEach { path: Path =>
        if (FileTierPartitionStateSnapshotObject.isSnapshotFile(path.getFileName.toString)) {
          warn(s"Found stray snapshot file $path while deleting most recent snapshot. Deleting stray snapshot file.")
          FilesWrapper.deleteIfExists(path)
        } else {
          // A non-snapshot file stops the loop with an exception, leaving the files after it in
          // place; the task then cancels and sets an error.
          throw new TierSnapshotUnexpectedFileInSnapshotsDirException(s"Unexpected non-snapshot file $path found while " +
            s"deleting most recent snapshot. Snapshots dir should only contain snapshot files.")
        }
      }
    } finally {
      filesStream.close()
    }
  }

  /**
   * All snapshot files of a log live in a subdirectory of its log directory.
   */
  private def snapshotsDir(logDir: Path): Path = logDir.resolve("snapshots")
}
