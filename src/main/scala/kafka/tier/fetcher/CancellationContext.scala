/*
 * A flag by which a task is stopped.
 */
package kafka.tier.fetcher

/**
 * Once cancelled, stays cancelled.
 */
class CancellationContext {
  @volatile private var cancelled = false

  def isCancelled: Boolean = cancelled

  def cancel(): Unit = cancelled = true
}
