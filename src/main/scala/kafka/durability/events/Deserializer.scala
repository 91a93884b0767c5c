/*
 * The durability audit record format: the key is the event's type name in UTF-8, the value the
 * event in Java serialization.
 */
package kafka.durability.events

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.nio.charset.StandardCharsets

/**
 * Reads durability events from audit records, and writes them.
 */
object Deserializer {
  /** The event held in a record's value. */
  def deserialize(key: Array[Byte], value: Array[Byte]): AbstractDurabilityEvent =
    new ObjectInputStream(new ByteArrayInputStream(value)).readObject().asInstanceOf[AbstractDurabilityEvent]

  /** A record's key and value for `event`. */
  def serialize(event: AbstractDurabilityEvent): (Array[Byte], Array[Byte]) = {
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    out.writeObject(event)
    out.close()
    (event.eventType.getBytes(StandardCharsets.UTF_8), bytes.toByteArray)
  }
}
