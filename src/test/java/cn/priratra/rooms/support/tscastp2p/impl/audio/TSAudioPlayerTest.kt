/*
 * Checks TSAudioPlayer against Robolectric's AudioTrack shadow. Written audio is observed through
 * a shadow listener, and the playback threads are found by type among all live threads.
 */
package cn.priratra.rooms.support.tscastp2p.impl.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TSAudioPlayerTest {

    @Test
    fun playsAddedPcmAndStops() {
        val pcm = ByteArray(960) { 7 }
        val played = CountDownLatch(1)
        // The latch opens only when the exact 960-byte buffer reaches the track.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.contentEquals(pcm)) played.countDown() }
        val player = TSAudioPlayer()
        assertEquals(0, player.startPlayer())
        player.addAudioData(pcm)
        assertTrue(played.await(5, TimeUnit.SECONDS))

        // Threads are collected before stopping, so the test can join them and show that
        // stopPlayer ends them all.
        val playThreads = Thread.getAllStackTraces().keys.filter { it is TSAudioPlayer.PlayAudioThread }
        player.stopPlayer()
        playThreads.forEach { it.join(5_000) }
        assertTrue(playThreads.isNotEmpty() && playThreads.none { it.isAlive })
    }

    @Test
    fun clearAudioqueueKeepsABacklogOfUpToThree() {
        val player = TSAudioPlayer()
        repeat(3) { player.addAudioData(ByteArray(2)) }
        player.clearAudioqueue()
        // Clearing with three queued keeps them, so the next add reports 4. Clearing with four
        // empties the queue, so the next add reports 1.
        assertEquals(4, player.addAudioData(ByteArray(2)))
        player.clearAudioqueue()
        assertEquals(1, player.addAudioData(ByteArray(2)))
    }
}
