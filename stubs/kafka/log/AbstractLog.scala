/*
 * Stand-in for the broker's log: a real log directory and its tier partition state.
 */
package kafka.log

import kafka.tier.state.TierPartitionState

import java.io.File

/**
 * A log in `dir`, never deleted and never recovering its tier metadata.
 */
class AbstractLog(val dir: File, val tierPartitionState: TierPartitionState) {
  def isDeleted: Boolean = false

  def isTierMetadataStateRecovering: Boolean = false
}
