/*
 * Tests ordering, cancellation, quitting and pausing in InvokingPipeline, which runs actions on
 * its own thread. hold parks that thread on a latch, so several actions can be queued before any
 * of them runs. drain queues a latch action with delay 0 and waits up to 5 s for it, so every
 * earlier ready action has run by the time it returns. Each test quits the pipeline afterwards.
 */
package cn.priratra.rooms.support.tscastp2p.impl.queue.impl

import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InvokingPipelineTest {

    private val pipeline = InvokingPipeline("test")
    private val ran = mutableListOf<String>()

    /**
     * Actions append on the pipeline's thread while the test thread reads, so the list is locked.
     */
    private fun record(name: String) = InvokingPipeline.Action { synchronized(ran) { ran += name } }

    /** Blocks the pipeline's thread until the returned latch opens, so what is queued meanwhile waits. */
    private fun hold() = CountDownLatch(1).also { gate -> pipeline.queueEvent(InvokingPipeline.Action { gate.await() }) }

    private fun drain() {
        val done = CountDownLatch(1)
        pipeline.queueEvent(InvokingPipeline.Action { done.countDown() }, 0)
        assertEquals(true, done.await(5, TimeUnit.SECONDS))
    }

    @After
    fun tearDown() = pipeline.quit()

    @Test
    fun runsInOrderWithTheFrontFirstAndDelayedLast() {
        val gate = hold()
        // The front action runs ahead of a and b, which keep their queue order with or without a
        // key. The 50 ms delayed action runs last, after the 100 ms sleep.
        pipeline.queueEvent(record("delayed"), 50)
        pipeline.queueEvent(record("a"))
        pipeline.queueEvent(5, record("b"))
        pipeline.queueEvent(record("front"), true)
        gate.countDown()
        SystemClock.sleep(100)
        drain()
        assertEquals(listOf("front", "a", "b", "delayed"), ran)
    }

    @Test
    fun removeMessageByWhatCancelsOnlyThatKeyAndQuitStopsEverything() {
        val gate = hold()
        pipeline.queueEvent(7, record("cancelled"))
        pipeline.queueEvent(8, record("kept"))
        // Removing key 7 leaves the key 8 action queued.
        pipeline.removeMessageByWhat(7)
        gate.countDown()
        drain()
        assertEquals(listOf("kept"), ran)

        pipeline.queueEvent(record("pending at quit"), 20)
        // After quit, neither the pending delayed action nor one queued later ever runs.
        pipeline.quit()
        pipeline.queueEvent(record("queued after quit"))
        SystemClock.sleep(100)
        Thread.sleep(50)
        assertEquals(listOf("kept"), ran)
    }

    @Test
    fun lockHoldsTheQueueUntilWake() {
        // Everything queued after lock waits until wake.
        pipeline.lock()
        pipeline.queueEvent(record("after wake"))
        Thread.sleep(50)
        assertEquals(emptyList<String>(), ran)
        pipeline.wake()
        drain()
        assertEquals(listOf("after wake"), ran)

        val gate = hold()
        // Both lock and wake are issued while the thread is held. The action still runs once the
        // thread is freed, so a wake that comes before the lock takes effect is not lost.
        pipeline.lock()
        pipeline.queueEvent(record("woken before the lock ran"))
        pipeline.wake()
        gate.countDown()
        drain()
        assertEquals(listOf("after wake", "woken before the lock ran"), ran)
    }
}
