/*
 * Materializes controller durability audit records into the durability database, one consumer
 * record at a time. `materialize` decodes each record. It answers health checks directly. For
 * KRaft events it first loads the partition's stored state and works out two things: whether the
 * event is stale against the local epoch, and whether it comes from the most recent leader. It
 * then hands off to one handler per event type. Each handler runs the validator, updates the
 * epoch-leader map and the local epoch, and writes back a whole new `KRaftPartitionState`. Every
 * field of that state is taken either from the event or from the stored state, depending on
 * whether the event came from the local node and from the latest leader.
 */
package kafka.durability.materialization

import kafka.durability.audit.AuditReporter
import kafka.durability.db.kraft.KRaftPartitionState
import kafka.durability.db.DurabilityDB
import kafka.durability.events._
import kafka.durability.events.broker.AbstractBrokerDurabilityEvent
import kafka.durability.events.controller.kraft._
import kafka.durability.materialization.validation.ControllerValidator
import kafka.durability.Utils
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.utils.Time

/**
 * Controller-side materializer; the database, audit reporter and clock are passed to the parent
 * and to the validator.
 */
class ControllerDurabilityEventsMaterialize(override val db: DurabilityDB, reporter: AuditReporter,
                                            time: Time) extends AbstractDurabilityEventsMaterialize(db = db, reporter = reporter, time = time) {

  /**
   * Validation is only invoked from the handlers below, and which validate method is called
   * depends on whether the event came from the local node and from the latest leader.
   */
  private[materialization] override val validator = new ControllerValidator(auditReporter = reporter, db, time)

  override def loggerName: String = classOf[ControllerDurabilityEventsMaterialize].getName

  /**
   * Synchronized so that the read-decide-write sequence against `db` for one record never
   * interleaves with another call on this instance. Returns true for health checks and handled
   * KRaft events. Returns false for unregistered partitions, broker events and unknown types.
   */
  override def materialize(record: ConsumerRecord[Array[Byte], Array[Byte]]): Boolean = synchronized {
    // TODO See if we can avoid clone here.
    val event = Deserializer.deserialize(key = record.key().clone(), value = record.value().clone())
    // Record coordinates prefixed with a label; passed to validators and warnings so reports can
    // point back to the source record.
    val metadata = s"Controller Durability audits topic ${Utils.consumerRecordMetadata(record)}"
    event match {
      case hcEvent: HealthCheckEvent =>
        debug(s"ControllerDurabilityMaterialization: Materialization request for ${event.eventType} $event")
        // A health check is materialized only when this node emitted it; checks from other nodes
        // are still acknowledged with true.
        if (db.getKRaftLocalNodeId().contains(hcEvent.nodeId())) {
          materializeHealthCheck(hcEvent)
        }
        true
    case _ =>
      // Every non-health-check event needs a stored partition state, because each handler copies
      // unchanged fields from it.
      val stateOpt = db.fetchKRaftPartitionState(event.topicIdPartition())
      // We ignore the events if the partition is not yet registered.
      if (stateOpt.isEmpty) {
        // False signals the record was not applied; no state is created for an unseen partition
        // here.
        return false
      }
      val kRaftPartitionStateInDB = stateOpt.get
      // The local epoch as stored in the database, or None before any event has set it.
      val currentEpoch = db.getKRaftLocalEpoch()
      // Any event is stale if the epoch of the event is less than the current epoch in the database. This can happen
      // when the node goes through a couple of rapid fire leader elections in which it is not a participant.
      val isStale = currentEpoch.isDefined && currentEpoch.get > event.epoch
      // Logs the whole quorum state alongside the event to help trace why a branch was taken.
      debug(s"ControllerDurabilityMaterialization: Materialization request for ${event.eventType} $event for state: ${db.kraftQuorumState()}")
      event match {
        case kRaftEvent: AbstractKRaftDurabilityEvent =>
          // Compares the event's reporting node with this node's id; false when the local id is
          // unknown.
          val eventFromLocalNode = db.getKRaftLocalNodeId().contains(kRaftEvent.nodeId())
          // Computed once, before any handler changes the epoch-leader map, so the check sees the
          // map as it was before this event.
          val isFromMostRecentLeader = isEventFromMostRecentLeader(kRaftEvent, isStale)
          kRaftEvent match {
            case leaderChangeEvent: KRaftLeaderChangeEvent =>
              // Leader changes are the only events that merge into the epoch chain and always
              // record the new leader.
              materializeKRaftLeaderChangeEvent(leaderChangeEvent, kRaftPartitionStateInDB, eventFromLocalNode,
                isFromMostRecentLeader, metadata, isStale)
            case hwmChangeEvent: KRaftHWMChangeEvent =>
              // High-watermark events drive the leader high watermark and this node's fetch offset
              // as reported by the quorum.
              materializeKRaftHWMChangeEvent(hwmChangeEvent, kRaftPartitionStateInDB, eventFromLocalNode,
                isFromMostRecentLeader, metadata, isStale)
            case logStartOffsetChangeEvent: KRaftLogStartOffsetChangeEvent =>
              // The next three handlers share one shape: they validate even stale events and
              // record an epoch leader only when none is known.
              materializeKRaftLogStartOffsetChangeEvent(logStartOffsetChangeEvent, kRaftPartitionStateInDB,
                eventFromLocalNode, isFromMostRecentLeader, metadata, isStale)
            case logSnapshotGenerationEvent: KRaftLogSnapshotGenerationEvent =>
              materializeKRaftLogSnapshotGenerationEvent(logSnapshotGenerationEvent, kRaftPartitionStateInDB,
                eventFromLocalNode, isFromMostRecentLeader, metadata, isStale)
            case nodeStartUpEvent: KRaftNodeStartUpEvent =>
              materializeKRaftNodeStartUpEvent(nodeStartUpEvent, kRaftPartitionStateInDB, eventFromLocalNode,
                isFromMostRecentLeader, metadata, isStale)
            case _ =>
              warn(s"ControllerDurabilityMaterialization: Ignoring unexpected KRaft durability event of type " +
                s"${event.eventType}: $event, $metadata")
              // An unknown KRaft subtype returns false before any state is written.
              return false
          }
          // True once a handler has run, even if that handler returned early because the event was
          // stale.
          true
        case _: AbstractBrokerDurabilityEvent =>
          // Broker-originated events are never applied by the controller materializer.
          debug(s"Controller materialization rejected for BrokerDurabilityEvent $event")
          false
        case _ =>
          warn(s"ControllerDurabilityMaterialization: Ignoring unexpected durability event of type " +
            s"${event.eventType}: $event, $metadata")
          false
      }
    }
  }

  /**
   * Applies a leader change. It records the new leader for the epoch, prunes epoch history to a
   * window of 100 epochs, possibly advances the local epoch, and rebuilds the partition state. The
   * leader high watermark is always copied unchanged.
   */
  private def materializeKRaftLeaderChangeEvent(leaderChangeEvent: KRaftLeaderChangeEvent,
                                                kRaftPartitionStateInDB: KRaftPartitionState,
                                                eventFromLocalNode: Boolean,
                                                isFromMostRecentLeader: Boolean,
                                                metadata: String,
                                                isStale: Boolean): Unit = {
    // Stale leader changes are dropped with no validation and no writes.
    if (isStale) {
      return
    }
    // -1 stands in for an unknown local id, so it never matches a real voter in `yesVoters`.
    val localNodeId = db.getKRaftLocalNodeId().getOrElse(-1)
    // Read before `setKRaftLocalEpoch` below, so the offset-increase flag is judged against the
    // previous epoch.
    val currentLocalEpoch = db.getKRaftLocalEpoch()
    // Validations
    if (eventFromLocalNode && isFromMostRecentLeader) {
      // If the event is from local node, and it is the leader, then we validate it as leader event.
      validator.validateKRaftLeaderChangeEventFromLeader(leaderChangeEvent, kRaftPartitionStateInDB, metadata)
    } else if (!eventFromLocalNode) {
      // validate for non-leader events
      validator.validateKRaftLeaderChangeEventFromNonLeader(leaderChangeEvent, kRaftPartitionStateInDB, metadata)
    }
    // Update the KRaftQuorumState with epoch leader
    db.addKRaftEpochLeader(leaderChangeEvent.epoch(), leaderChangeEvent.newLeaderId())

    // Prune older epoch leaders to limit the size of the state.
    db.truncateKRaftEpochLeaders(leaderChangeEvent.epoch() - 100)

    // Drops the event's own epoch from its chain when that epoch starts above the high watermark;
    // a missing watermark counts as -1. Example: epoch 7 starting at offset 500 with watermark 480
    // is removed, so it is not merged below.
    if (leaderChangeEvent.epochChainOpt().isDefined && leaderChangeEvent.highWatermarkOpt().getOrElse(-1L) <
      leaderChangeEvent.epochChainOpt().get(leaderChangeEvent.epoch())) {
      leaderChangeEvent.epochChainOpt().get.remove(leaderChangeEvent.epoch())
    }

    // True only if the event stays in the same local epoch and either the flag was already set or
    // the log end offset grew. Example: local epoch 5, event epoch 5, stored fetch offset 100,
    // event end offset 120 gives true. Event epoch 6 gives false, which resets the flag on a new
    // epoch.
    val hasLogEndOffsetIncreasedInCurrentEpoch = {
      currentLocalEpoch.contains(leaderChangeEvent.epoch()) &&
        (kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch ||
          leaderChangeEvent.logEndOffset() > kRaftPartitionStateInDB.lastKnownFetchOffset)
    }

    // Remembers whether this event advanced the local epoch; used below to clear the non-local
    // flag.
    var dbLocalEpochSet = false
    // Update the persistent state for local epoch as the new epoch
    if (eventFromLocalNode ||
      (leaderChangeEvent.yesVoters().contains(localNodeId) && leaderChangeEvent.epoch() > currentLocalEpoch.getOrElse(-1))) {
      dbLocalEpochSet = true
      // Set when the event is local, or when this node voted yes for a strictly newer epoch.
      db.setKRaftLocalEpoch(leaderChangeEvent.epoch())
    }
    // Keeps stored chain entries within 100 epochs of the event. Example: event epoch 250 keeps
    // epochs 150 and above.
    val mergedEpochChain = kRaftPartitionStateInDB.epochChain.filter(epochAndStartOffset => epochAndStartOffset._1 >=
      (leaderChangeEvent.epoch() - 100))
    // Only the latest leader's chain is merged in; its entries override stored ones that have the
    // same epoch.
    if (isFromMostRecentLeader && leaderChangeEvent.epochChainOpt().isDefined) {
      leaderChangeEvent.epochChainOpt().get.filter(epochAndStartOffset => epochAndStartOffset._1 >=
        (leaderChangeEvent.epoch() - 100)).foreach(epochAndStartOffset =>
        mergedEpochChain.put(epochAndStartOffset._1, epochAndStartOffset._2))
    }
    // The new state is built after the epoch-leader map was updated and truncated, so
    // `epochLeaderIds` already includes this event's leader.
    val newKRaftPartitionState = KRaftPartitionState(
      leaderChangeEvent.topicIdPartition(),
      leaderHighWatermark = kRaftPartitionStateInDB.leaderHighWatermark,
      localHighWatermark = if (eventFromLocalNode && leaderChangeEvent.highWatermarkOpt().isDefined) {
        // The local watermark is replaced only when the local node reported one; otherwise the
        // stored value stays.
        leaderChangeEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.localHighWatermark
      },
      epochChain = if (isFromMostRecentLeader) {
        // The trimmed chain is written only for the latest leader; otherwise the stored chain is
        // kept untrimmed.
        mergedEpochChain
      } else {
        kRaftPartitionStateInDB.epochChain
      },
      epochLeaderIds = db.kraftQuorumState().epochLeaderIds(),
      localLogStartOffset = if (eventFromLocalNode) {
        // Log start and fetch offsets come from the event only when it describes this node's own
        // log.
        leaderChangeEvent.logStartOffset()
      } else {
        kRaftPartitionStateInDB.localLogStartOffset
      },
      lastKnownFetchOffset = if (eventFromLocalNode) {
        leaderChangeEvent.logEndOffset()
      } else {
        kRaftPartitionStateInDB.lastKnownFetchOffset
      },
      hasFetchOffsetIncreasedInCurrentEpoch = if (eventFromLocalNode) {
        hasLogEndOffsetIncreasedInCurrentEpoch
      } else {
        // For another node's event, the flag survives unless this event moved the local epoch
        // forward.
        kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch && !dbLocalEpochSet
      },
      localLatestSnapshotId = kRaftPartitionStateInDB.localLatestSnapshotId)

    // Replaces the stored partition state with the rebuilt one.
    db.addKRaftPartitionState(newKRaftPartitionState)
  }

  /**
   * Applies a high-watermark change. Stale events are dropped. The reporting node is recorded as
   * leader for the event's epoch, and the local fetch offset is taken from the quorum offsets map.
   */
  private def materializeKRaftHWMChangeEvent(hWMChangeEvent: KRaftHWMChangeEvent,
                                             kRaftPartitionStateInDB: KRaftPartitionState,
                                             eventFromLocalNode: Boolean,
                                             isFromMostRecentLeader: Boolean,
                                             metadata: String,
                                             isStale: Boolean): Unit = {
    if (isStale) {
      return
    }
    val localNodeId = db.getKRaftLocalNodeId().getOrElse(-1)
    val currentLocalEpoch = db.getKRaftLocalEpoch()
    // Validations
    if (eventFromLocalNode && isFromMostRecentLeader) {
      // Local events from the latest leader are validated as leader reports; local events not from
      // the latest leader are not validated at all.
      validator.validateKRaftHWMChangeEventFromLeader(hWMChangeEvent, kRaftPartitionStateInDB, metadata)
    } else if (!eventFromLocalNode) {
      validator.validateKRaftHWMChangeEventFromNonLeader(hWMChangeEvent, kRaftPartitionStateInDB, metadata)
    }
    // Records the sender, not a separate leader field, as the epoch's leader, for local and remote
    // events alike.
    db.addKRaftEpochLeader(hWMChangeEvent.epoch(), hWMChangeEvent.nodeId())

    // This node's offset in `quorumFetchOffsets`, defaulting to -1 when absent. Unlike the other
    // handlers, this flag is stored whether or not the event is local.
    val hasFetchOffsetIncreasedInCurrentEpoch = {
      currentLocalEpoch.contains(hWMChangeEvent.epoch()) &&
        (kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch ||
          hWMChangeEvent.quorumFetchOffsets().getOrElse(localNodeId, -1L) > kRaftPartitionStateInDB.lastKnownFetchOffset)
    }

    // A remote event moves the local epoch only if it lists this node's fetch offset and its epoch
    // is strictly newer. Example: offset 40, event epoch 9, local epoch 8 moves it to 9.
    if (eventFromLocalNode ||
      (hWMChangeEvent.quorumFetchOffsets().getOrElse(localNodeId, -1L) > -1
        && hWMChangeEvent.epoch() > currentLocalEpoch.getOrElse(-1))) {
      db.setKRaftLocalEpoch(hWMChangeEvent.epoch())
    }
    val newKRaftPartitionState = KRaftPartitionState(
      hWMChangeEvent.topicIdPartition(),
      leaderHighWatermark = if (isFromMostRecentLeader) Some(hWMChangeEvent.highWatermark()) else
        kRaftPartitionStateInDB.leaderHighWatermark,
      localHighWatermark = if (eventFromLocalNode) Some(hWMChangeEvent.highWatermark()) else
        kRaftPartitionStateInDB.localHighWatermark, // Update local high watermark if the event is from local node
      epochChain = kRaftPartitionStateInDB.epochChain, // No changes to epoch chain
      epochLeaderIds = db.kraftQuorumState().epochLeaderIds(),
      localLogStartOffset = if (eventFromLocalNode) {
        hWMChangeEvent.logStartOffset()
      } else {
        kRaftPartitionStateInDB.localLogStartOffset
      },
      lastKnownFetchOffset = if (hWMChangeEvent.quorumFetchOffsets().getOrElse(localNodeId, -1L) != -1) {
        hWMChangeEvent.quorumFetchOffsets().getOrElse(localNodeId, -1L)
      } else {
        kRaftPartitionStateInDB.lastKnownFetchOffset
      },
      hasFetchOffsetIncreasedInCurrentEpoch = hasFetchOffsetIncreasedInCurrentEpoch,
      localLatestSnapshotId = kRaftPartitionStateInDB.localLatestSnapshotId)

    // Replaces the stored partition state with the rebuilt one.
    db.addKRaftPartitionState(newKRaftPartitionState)
  }

  /**
   * Applies a log start offset change. There is no stale early return. Staleness only gates the
   * local-epoch update, and validation receives it as a parameter.
   */
  private def materializeKRaftLogStartOffsetChangeEvent(offsetChangeEvent: KRaftLogStartOffsetChangeEvent,
                                                        kRaftPartitionStateInDB: KRaftPartitionState,
                                                        eventFromLocalNode: Boolean,
                                                        isFromMostRecentLeader: Boolean,
                                                        metadata: String,
                                                        isStale: Boolean): Unit = {
    // Validations
    if (eventFromLocalNode) {
      // Only events from the local node are validated, including stale ones.
      validator.validateKRaftLogStartOffsetChangeEvent(offsetChangeEvent, kRaftPartitionStateInDB, metadata, isStale)
    }
    val currentLocalEpoch = db.getKRaftLocalEpoch()
    // Fills in the epoch leader only when none is recorded; `leaderIdOpt` is expected to be set
    // for the latest leader's events.
    if (isFromMostRecentLeader && db.fetchKRaftEpochLeader(offsetChangeEvent.epoch()).isEmpty) {
      db.addKRaftEpochLeader(offsetChangeEvent.epoch(), offsetChangeEvent.leaderIdOpt().get)
    }

    // Unlike the leader-change case, this also requires the latest leader, so non-leader local
    // events yield false.
    val hasFetchOffsetIncreasedInCurrentEpoch = {
      currentLocalEpoch.contains(offsetChangeEvent.epoch()) && isFromMostRecentLeader &&
        (kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch ||
          offsetChangeEvent.logEndOffset() > kRaftPartitionStateInDB.lastKnownFetchOffset)
    }

    // Stale local events leave the local epoch unchanged.
    if (eventFromLocalNode && !isStale) {
      db.setKRaftLocalEpoch(offsetChangeEvent.epoch())
    }
    val newKRaftPartitionState = KRaftPartitionState(
      offsetChangeEvent.topicIdPartition(),
      leaderHighWatermark = if (isFromMostRecentLeader) {
        // Copies the event's optional watermark as is, so a latest-leader event without one stores
        // None.
        offsetChangeEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.leaderHighWatermark
      },
      localHighWatermark = if (eventFromLocalNode && offsetChangeEvent.highWatermarkOpt().isDefined) {
        offsetChangeEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.localHighWatermark
      },
      epochChain = kRaftPartitionStateInDB.epochChain,
      epochLeaderIds = db.kraftQuorumState().epochLeaderIds(),
      localLogStartOffset = if (eventFromLocalNode) {
        offsetChangeEvent.logStartOffset()
      } else {
        kRaftPartitionStateInDB.localLogStartOffset
      },
      lastKnownFetchOffset = if (isFromMostRecentLeader && eventFromLocalNode) {
        // The fetch offset changes only when the event is both local and from the latest leader.
        offsetChangeEvent.logEndOffset()
      } else {
        kRaftPartitionStateInDB.lastKnownFetchOffset
      },
      hasFetchOffsetIncreasedInCurrentEpoch = if (eventFromLocalNode) {
        hasFetchOffsetIncreasedInCurrentEpoch
      } else {
        kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch
      },
      localLatestSnapshotId = if (eventFromLocalNode) {
        // The snapshot id is taken from local events only.
        offsetChangeEvent.latestSnapshotId
      } else {
        kRaftPartitionStateInDB.localLatestSnapshotId
      },
    )

    // Replaces the stored partition state with the rebuilt one.
    db.addKRaftPartitionState(newKRaftPartitionState)
  }

  /**
   * Applies a snapshot generation event with the same rules as the log start offset handler,
   * except that the local snapshot id becomes the newly generated one.
   */
  private def materializeKRaftLogSnapshotGenerationEvent(logSnapshotEvent: KRaftLogSnapshotGenerationEvent,
                                                         kRaftPartitionStateInDB: KRaftPartitionState,
                                                         eventFromLocalNode: Boolean,
                                                         isFromMostRecentLeader: Boolean,
                                                         metadata: String,
                                                         isStale: Boolean): Unit = {
    // Validations
    if (eventFromLocalNode) {
      // Only events from the local node are validated; the stale flag is forwarded.
      validator.validateKRaftLogSnapshotGenerationEvent(
        logSnapshotEvent, kRaftPartitionStateInDB, metadata, isStale)
    }
    val currentLocalEpoch = db.getKRaftLocalEpoch()
    // Records the leader for the epoch only if the map has no entry for it yet.
    if (isFromMostRecentLeader && db.fetchKRaftEpochLeader(logSnapshotEvent.epoch()).isEmpty) {
      db.addKRaftEpochLeader(logSnapshotEvent.epoch(), logSnapshotEvent.leaderIdOpt().get)
    }

    // Requires an unchanged local epoch and the latest leader, plus either a prior increase or a
    // larger log end offset.
    val hasFetchOffsetIncreasedInCurrentEpoch = {
      currentLocalEpoch.contains(logSnapshotEvent.epoch()) && isFromMostRecentLeader &&
        (kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch ||
          logSnapshotEvent.logEndOffset() > kRaftPartitionStateInDB.lastKnownFetchOffset)
    }

    // Stale or remote events never move the local epoch here.
    if (eventFromLocalNode && !isStale) {
      db.setKRaftLocalEpoch(logSnapshotEvent.epoch())
    }
    val newKRaftPartitionState = KRaftPartitionState(
      logSnapshotEvent.topicIdPartition(),
      leaderHighWatermark = if (isFromMostRecentLeader) {
        // Latest-leader events replace the leader watermark, even with None.
        logSnapshotEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.leaderHighWatermark
      },
      localHighWatermark = if (eventFromLocalNode && logSnapshotEvent.highWatermarkOpt().isDefined) {
        logSnapshotEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.localHighWatermark
      },
      epochChain = kRaftPartitionStateInDB.epochChain,
      epochLeaderIds = db.kraftQuorumState().epochLeaderIds(),
      localLogStartOffset = if (eventFromLocalNode) {
        logSnapshotEvent.logStartOffset()
      } else {
        kRaftPartitionStateInDB.localLogStartOffset
      },
      lastKnownFetchOffset = if (isFromMostRecentLeader && eventFromLocalNode) {
        logSnapshotEvent.logEndOffset()
      } else {
        kRaftPartitionStateInDB.lastKnownFetchOffset
      },
      hasFetchOffsetIncreasedInCurrentEpoch = if (eventFromLocalNode) {
        hasFetchOffsetIncreasedInCurrentEpoch
      } else {
        kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch
      },
      localLatestSnapshotId = if (eventFromLocalNode) {
        // Local events record the new snapshot id, wrapped in Some.
        Some(logSnapshotEvent.newSnapshotId())
      } else {
        kRaftPartitionStateInDB.localLatestSnapshotId
      },
    )

    // Replaces the stored partition state with the rebuilt one.
    db.addKRaftPartitionState(newKRaftPartitionState)
  }

  /**
   * Applies a node start-up event with the same field rules as the log start offset handler,
   * taking the snapshot id from the event.
   */
  private def materializeKRaftNodeStartUpEvent(nodeStartUpEvent: KRaftNodeStartUpEvent,
                                               kRaftPartitionStateInDB: KRaftPartitionState,
                                               eventFromLocalNode: Boolean,
                                               isFromMostRecentLeader: Boolean,
                                               metadata: String,
                                               isStale: Boolean): Unit = {
    // Validations
    if (eventFromLocalNode) {
      // Start-up events from the local node are validated, with the stale flag passed through.
      validator.validateKRaftNodeStartUpEvent(nodeStartUpEvent, kRaftPartitionStateInDB, metadata, isStale)
    }
    val currentLocalEpoch = db.getKRaftLocalEpoch()
    // Adds a leader for the epoch only when the event is from the latest leader and the epoch has
    // no entry.
    if (isFromMostRecentLeader && db.fetchKRaftEpochLeader(nodeStartUpEvent.epoch()).isEmpty) {
      db.addKRaftEpochLeader(nodeStartUpEvent.epoch(), nodeStartUpEvent.leaderIdOpt().get)
    }

    // Same-epoch check against the local epoch read before any update in this handler.
    val hasFetchOffsetIncreasedInCurrentEpoch = {
      currentLocalEpoch.contains(nodeStartUpEvent.epoch()) && isFromMostRecentLeader &&
        (kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch ||
          nodeStartUpEvent.logEndOffset() > kRaftPartitionStateInDB.lastKnownFetchOffset)
    }

    // Advances the local epoch only for non-stale events from this node.
    if (eventFromLocalNode && !isStale) {
      db.setKRaftLocalEpoch(nodeStartUpEvent.epoch())
    }
    val newKRaftPartitionState = KRaftPartitionState(
      nodeStartUpEvent.topicIdPartition(),
      leaderHighWatermark = if (isFromMostRecentLeader) {
        // Latest-leader events replace the leader watermark with the event's optional value.
        nodeStartUpEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.leaderHighWatermark
      },
      localHighWatermark = if (eventFromLocalNode && nodeStartUpEvent.highWatermarkOpt().isDefined) {
        nodeStartUpEvent.highWatermarkOpt()
      } else {
        kRaftPartitionStateInDB.localHighWatermark
      },
      epochChain = kRaftPartitionStateInDB.epochChain,
      epochLeaderIds = db.kraftQuorumState().epochLeaderIds(),
      localLogStartOffset = if (eventFromLocalNode) {
        nodeStartUpEvent.logStartOffset()
      } else {
        kRaftPartitionStateInDB.localLogStartOffset
      },
      lastKnownFetchOffset = if (isFromMostRecentLeader && eventFromLocalNode) {
        // Only a local event from the latest leader refreshes the fetch offset.
        nodeStartUpEvent.logEndOffset()
      } else {
        kRaftPartitionStateInDB.lastKnownFetchOffset
      },
      hasFetchOffsetIncreasedInCurrentEpoch = if (eventFromLocalNode) {
        hasFetchOffsetIncreasedInCurrentEpoch
      } else {
        kRaftPartitionStateInDB.hasFetchOffsetIncreasedInCurrentEpoch
      },
      localLatestSnapshotId = if (eventFromLocalNode) {
        nodeStartUpEvent.latestSnapshotId
      } else {
        kRaftPartitionStateInDB.localLatestSnapshotId
      },
    )

    // Replaces the stored partition state with the rebuilt one.
    db.addKRaftPartitionState(newKRaftPartitionState)
  }

  /**
   * True only when the event claims to be from a leader, is not stale, and its epoch is at least
   * the highest epoch in the leader map, or the map is empty. Example: recorded epochs 3, 4 and 6
   * accept epoch 6 or 7 and reject epoch 5.
   */
  private def isEventFromMostRecentLeader(event: AbstractKRaftDurabilityEvent, isStale: Boolean): Boolean = {
    // A simple epoch check may not be enough to determine who the leader is, especially when different nodes report
    // the same epoch.
    if (event.isFromLeader() && !isStale &&
      (db.kraftQuorumState().epochLeaderIds().isEmpty || event.epoch() >= db.kraftQuorumState().epochLeaderIds().keys.max)) {
      // Ties count as latest, so several leader-flagged events reporting the same top epoch all
      // pass.
      true
    } else {
      false
    }
  }
}
