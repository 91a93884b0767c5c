/*
 * Kinds of objects in the object store, and where a fragment of one lives.
 */
package kafka.tier.store.objects

/**
 * A kind of object, stored under paths ending in `.suffix`.
 */
sealed abstract class ObjectType(val suffix: String)

object ObjectType {
  case object TIER_PARTITION_STATE_METADATA_SNAPSHOT extends ObjectType("tier-state-snapshot")
}

/**
 * A part of an object of `objectType`.
 */
sealed abstract class FragmentType(val objectType: ObjectType)

object FragmentType {
  case object TIER_PARTITION_STATE_METADATA_SNAPSHOT extends FragmentType(ObjectType.TIER_PARTITION_STATE_METADATA_SNAPSHOT)
}

/**
 * The store path of a fragment.
 */
case class FragmentLocation(objectPath: String)
