/*
 * The optional meters and counters that the metadata snapshot task marks.
 */
package kafka.tier.tasks.snapshot

import com.yammer.metrics.core.{Counter, Meter}

/**
 * Retry, exception and upload rates, and counts of on-disk and network corruption.
 */
case class MetadataSnapshotMetrics(retryRateOpt: Option[Meter],
                                   exceptionsRateOpt: Option[Meter],
                                   uploadRateOpt: Option[Meter],
                                   onDiskCorruptionOpt: Option[Counter],
                                   onNetworkCorruptionOpt: Option[Counter])
