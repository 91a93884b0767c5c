/*
 * Base of the tier tasks that a scheduler drives: each call to transition moves the task one step,
 * and the task keeps its retry count, the time until which it is paused and its error state.
 */
package kafka.tier.tasks

import com.yammer.metrics.core.Meter
import kafka.server.ReplicaManager
import kafka.tier.TopicIdPartition
import kafka.tier.fetcher.CancellationContext
import kafka.tier.store.TierObjectStore
import kafka.tier.tasks.config.TierTasksConfig
import kafka.tier.topic.TierTopicAppender
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.Time
import org.apache.kafka.storage.internals.utils.Throttler

import scala.concurrent.{ExecutionContext, Future}

/**
 * A task for one partition; `retryRateOpt` is marked on each backoff retry.
 */
abstract class TierTask[T](retryRateOpt: Option[Meter]) {
  private var retryCount = 0
  private var pausedUntil: Option[Long] = None
  private var errorState: Option[Throwable] = None

  def ctx: CancellationContext

  def topicIdPartition: TopicIdPartition

  def topicPartition: TopicPartition = topicIdPartition.topicPartition()

  /**
   * Runs one step of the task and completes with the task.
   */
  def transition(time: Time,
                 tierTopicAppender: TierTopicAppender,
                 tierObjectStore: TierObjectStore,
                 replicaManager: ReplicaManager,
                 config: TierTasksConfig,
                 throttler: Option[Throttler])(implicit ec: ExecutionContext): Future[T]

  /**
   * The time (ms) before which the scheduler should not run the task again, if paused.
   */
  def pausedUntilMs: Option[Long] = pausedUntil

  /**
   * Resets the retry count after a step succeeded.
   */
  def onSuccessfulTransition(): Unit = retryCount = 0

  /**
   * Pauses the task for a backoff between `minBackoffMs` and `maxBackoffMs` that grows with the
   * retry count; `e` is the failure retried (logged by the caller).
   */
  def retryTaskLater(maxBackoffMs: Int, minBackoffMs: Int, nowMs: Long, e: Throwable): Unit = {
    retryCount += 1
    val backoffMs = maxBackoffMs - ((maxBackoffMs - minBackoffMs) / math.pow(2, retryCount)).toLong
    pausedUntil = Some(nowMs + backoffMs)
    retryRateOpt.foreach(_.mark())
  }

  /**
   * Pauses the task for exactly `delayMs`.
   */
  def delayTask(delayMs: Int, nowMs: Long): Unit = pausedUntil = Some(nowMs + delayMs)

  def setErrorState(e: Throwable): Unit = errorState = Some(e)

  def isErrorState(): Boolean = errorState.nonEmpty

  /**
   * Clears the error state only if it holds an error of class `cls`.
   */
  def clearErrorState(cls: Class[_ <: Throwable]): Unit = errorState = errorState.filterNot(cls.isInstance)

  /**
   * Cancels the task's context and records `e` as its error.
   */
  def cancelAndSetErrorState(e: Throwable): Unit = {
    ctx.cancel()
    setErrorState(e)
  }
}
