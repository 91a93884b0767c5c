/*
 * Example host: a stand-in for the broker that hosts both parts. It plays the audit consumer that
 * hands each durability record to the materializer, and the tier tasks scheduler that calls the
 * snapshot task's transition again and again.
 */
package kafka.example

/**
 * Runs the durability example, then the tier snapshot example.
 */
object ExampleHost {
  def main(args: Array[String]): Unit = {
    println("== Controller durability materialization ==")
    DurabilityExample.run()
    println("== Tier metadata snapshot task ==")
    TierSnapshotExample.run()
  }
}
