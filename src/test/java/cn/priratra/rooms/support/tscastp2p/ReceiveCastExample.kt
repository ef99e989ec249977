/*
 * Receives one cast the way an app would, printing each callback as it arrives. The engine's
 * listener accepts every incoming cast at once with the printing listener, which passes audio
 * frames to a TSAudioPlayer started beforehand. The MsgTransreceiver subclass is the signaling
 * channel: messages from the phone go in through user2Bsp, and the engine's replies are printed
 * from bsp2User. Because the offer is handled inside user2Bsp, receiver is already set on the next
 * line. Teardown then runs from the session outward to the engine.
 */
package cn.priratra.rooms.support.tscastp2p

import cn.priratra.rooms.support.tscastp2p.callback.CastP2pEngineEventListener
import cn.priratra.rooms.support.tscastp2p.callback.Logger
import cn.priratra.rooms.support.tscastp2p.callback.ReceiverEventListener
import cn.priratra.rooms.support.tscastp2p.constant.Audio
import cn.priratra.rooms.support.tscastp2p.impl.audio.TSAudioPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An app's part in receiving a cast, run under Robolectric as the Android host:
 * mvn -B test -Dtest=ReceiveCastExample. It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiveCastExample {

    @Test
    fun receiveACast() {
        ICastP2pEngine.setLogger(object : Logger {
            override fun log(msg: String) = println("log: $msg")
        })
        // Prints the defaults before connectTimeout is changed, ahead of engine creation.
        println("config: connectTimeout=${CastConfig.connectTimeout} keepAliveTimeout=${CastConfig.keepAliveTimeout} " +
                "requestKeyFrameInterval=${CastConfig.requestKeyFrameInterval}")
        CastConfig.connectTimeout = 5_000

        val player = TSAudioPlayer()
        player.startPlayer()
        var receiver: ICastReceiver? = null
        val printer = object : ReceiverEventListener() {
            override fun onStatusChangeCallback(status: Int, errorCode: Int) = println("status: $status, error: $errorCode")
            override fun onAvFrameCallback(type: Int, frameData: ByteArray, timestamp: Long) {
                println("frame: type $type, ${frameData.size} bytes at $timestamp")
                if (type == Audio) player.addAudioData(frameData)
            }
            override fun onAddressPairCallback(local: String, remote: String) = println("address pair: $local <-> $remote")
            override fun onAvFrameByteRate(audioSendByteRate: Int, audioReceiveByteRate: Int, videoSendByteRate: Int, videoReceiveByteRate: Int) =
                println("byte rates: audio in $audioReceiveByteRate/s, video in $videoReceiveByteRate/s")
            override fun onRtt(rtt: Int) = println("rtt: $rtt ms")
        }
        val engine = ICastP2pEngine.createEngine(RuntimeEnvironment.getApplication(), "tv-1", listOf("stun:localhost:3478"),
            object : CastP2pEngineEventListener() {
                override fun onReceiveCastCreated(fromUid: String, type: Int, castReceiver: ICastReceiver) {
                    println("cast from $fromUid, type $type")
                    // Kept so the script can go on driving the session after the offer.
                    receiver = castReceiver
                    castReceiver.acceptCast(printer)
                }
                override fun onReleased(finished: Boolean) {
                    super.onReleased(finished)
                    println("engine released: $finished")
                }
            })
        val signaling = object : MsgTransreceiver(engine) {
            override fun bsp2User(toUid: String, msg: String) = println("to $toUid: $msg")
        }

        // The listener accepts this cast immediately, so the frames that follow are delivered to
        // the printer.
        signaling.user2Bsp("phone-7", "offer 1")
        signaling.user2Bsp("phone-7", "video first-frame")
        signaling.user2Bsp("phone-7", "audio pcm-samples")
        // A key frame request followed by a video frame produces the rtt callback.
        receiver!!.requestKeyFrame()
        signaling.user2Bsp("phone-7", "video key-frame")
        println("session id: ${receiver!!.getSessionId()}")
        // Teardown order: stop and release the receiver, stop the player, release the signaling,
        // then release the engine.
        receiver!!.stopCast()
        receiver!!.release()
        player.stopPlayer()
        signaling.release()
        engine.release(false)
    }
}
