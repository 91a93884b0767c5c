/*
 * A position in the tier topic as the tier partition state records it.
 */
package kafka.tier.state

/**
 * An offset and the epoch it was written under.
 */
case class OffsetAndEpoch(offset: Long, epoch: Int)
