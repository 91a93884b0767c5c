/*
 * Where a partition's tier state snapshot lives in the object store.
 */
package kafka.tier.store.objects.metadata

import kafka.tier.TopicIdPartition
import kafka.tier.state.FileTierPartitionStateSnapshotObject
import kafka.tier.store.objects.{FragmentLocation, FragmentType, ObjectType}

/**
 * A snapshot object of a partition, at `<base><topicId>/<partition>/snapshots/<snapshot file name>.<suffix>`.
 */
case class TierPartitionStateSnapshotMetadata(topicIdPartition: TopicIdPartition,
                                              snapshotObject: FileTierPartitionStateSnapshotObject) {
  def toPath(basePrefix: String, objectType: ObjectType): String =
    TierPartitionStateSnapshotMetadata.pathPrefix(basePrefix, topicIdPartition) + snapshotObject.fileName + "." + objectType.suffix

  def toFragmentLocation(basePrefix: String, fragmentType: FragmentType): Option[FragmentLocation] =
    Some(FragmentLocation(toPath(basePrefix, fragmentType.objectType)))
}

object TierPartitionStateSnapshotMetadata {
  /**
   * The folder of all snapshot objects of a partition.
   */
  def pathPrefix(basePrefix: String, topicIdPartition: TopicIdPartition): String =
    s"$basePrefix${topicIdPartition.topicId}/${topicIdPartition.partition}/snapshots/"

  /**
   * The snapshot file name in an object path: the text between the last '/' and the last '.'.
   */
  def extractEncodedName(path: String): String = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'))
}
