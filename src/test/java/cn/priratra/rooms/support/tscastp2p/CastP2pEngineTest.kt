/*
 * Drives a receiving engine end to end under Robolectric, with a fresh engine built before every
 * test. Caster plays the remote peer: text messages go in through user2Bsp, and everything the
 * engine sends back is captured from bsp2User. The listener subclasses turn each callback into a
 * string, so whole sequences can be compared as lists. The statistics log is pointed at a
 * MockWebServer with a long interval, so uploads happen only when a test triggers them or shortens
 * the interval. Results written on worker threads, such as lines in today's statistics file, are
 * polled with waitFor.
 */
package cn.priratra.rooms.support.tscastp2p

import android.os.SystemClock
import cn.priratra.rooms.support.tscastp2p.callback.CastP2pEngineEventListener
import cn.priratra.rooms.support.tscastp2p.callback.Logger
import cn.priratra.rooms.support.tscastp2p.callback.ReceiverEventListener
import cn.priratra.rooms.support.tscastp2p.constant.Audio
import cn.priratra.rooms.support.tscastp2p.constant.Closed
import cn.priratra.rooms.support.tscastp2p.constant.Connected
import cn.priratra.rooms.support.tscastp2p.constant.Connecting
import cn.priratra.rooms.support.tscastp2p.constant.InvalidOp
import cn.priratra.rooms.support.tscastp2p.constant.Success
import cn.priratra.rooms.support.tscastp2p.constant.Video
import cn.priratra.rooms.support.tscastp2p.constant.VideoAndAudio
import cn.priratra.rooms.support.tscastp2p.constant.VideoOnly
import cn.priratra.rooms.support.tscastp2p.impl.log.AndroidUniqueIdUtils
import cn.priratra.rooms.support.tscastp2p.impl.log.StatisticsLog
import cn.priratra.rooms.support.tscastp2p.impl.log.TSLogConfig
import cn.priratra.rooms.support.tscastp2p.impl.queue.impl.InvokingPipeline
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Drives the library as an app does; the native engine is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class CastP2pEngineTest {

    /**
     * Records engine callbacks as strings in arrival order. It also keeps the last receiver handed
     * over, which offer() returns.
     */
    class EngineEvents : CastP2pEngineEventListener() {
        val events = mutableListOf<String>()
        var receiver: ICastReceiver? = null
        override fun onSelfUidChanged(newSelfId: String, errorCode: Int) { events += "uid $newSelfId $errorCode" }
        override fun onReceiveCastCreated(fromUid: String, type: Int, castReceiver: ICastReceiver) {
            events += "cast $fromUid $type"
            receiver = castReceiver
        }
        override fun onReleased(finished: Boolean) {
            super.onReleased(finished)
            events += "released $finished"
        }
    }

    /**
     * Every message the engine addresses to a peer is stored as "uid message" in sent, in place of
     * a network send.
     */
    class Caster(engine: ICastP2pEngine) : MsgTransreceiver(engine) {
        val sent = mutableListOf<String>()
        override fun bsp2User(toUid: String, msg: String) { sent += "$toUid $msg" }
    }

    /**
     * rtt starts at -1, so a test can tell that no round trip has been reported yet.
     */
    class ReceiverEvents : ReceiverEventListener() {
        val events = mutableListOf<String>()
        var rtt = -1
        override fun onStatusChangeCallback(status: Int, errorCode: Int) { events += "status $status $errorCode" }
        override fun onAvFrameCallback(type: Int, frameData: ByteArray, timestamp: Long) {
            events += "frame $type ${String(frameData)}"
        }
        override fun onAddressPairCallback(local: String, remote: String) { events += "pair $local $remote" }
        override fun onAvFrameByteRate(audioSendByteRate: Int, audioReceiveByteRate: Int, videoSendByteRate: Int, videoReceiveByteRate: Int) {
            events += "rate $audioSendByteRate $audioReceiveByteRate $videoSendByteRate $videoReceiveByteRate"
        }
        override fun onRtt(rtt: Int) { this.rtt = rtt }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The library may log from worker threads, so each append is synchronized.
     */
    private val logs = mutableListOf<String>()
    private val listener = EngineEvents()
    private lateinit var logDir: File
    private lateinit var engine: ICastP2pEngine
    private lateinit var caster: Caster

    @Before
    fun setUp() {
        ICastP2pEngine.setLogger(object : Logger {
            override fun log(msg: String) { synchronized(logs) { logs += msg } }
        })
        engine = ICastP2pEngine.createEngine(app, "me", listOf("stun:relay"), listener)
        // This is the folder createEngine already writes to, so re-initialising the log below
        // keeps the same day file.
        logDir = app.getExternalFilesDir("tscastp2p")!!
        // A 60 000 ms interval keeps timed uploads out of most tests. Only the retry test shortens
        // it.
        pointStatisticsAtServer(60_000)
        caster = Caster(engine)
    }

    @After
    fun tearDown() = server.shutdown()

    /** The engine's own log server stays out of reach: the statistics log is pointed at this machine. */
    private fun pointStatisticsAtServer(uploadInterval: Int) = StatisticsLog.getInstance().init(app,
        TSLogConfig.Builder().setFilePath(logDir.path).setUploadInterval(uploadInterval)
            .setLogServerUrl(server.url("/collect").toString()).setShouldUpload(true).build())

    /**
     * Polls every 10 ms for up to 5 s and fails with "timed out" if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * The file is named after the local date as yyyy_MM_dd_StatisticsLog.txt, and each line is one
     * JSON object. A missing file reads as no lines.
     */
    private fun todaysLines(): List<JSONObject> {
        val file = File(logDir, SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(Date()) + "_StatisticsLog.txt")
        return if (file.exists()) file.readLines().map(::JSONObject) else emptyList()
    }

    /**
     * Upload snapshots end in .copy and stay on disk until an upload of them succeeds.
     */
    private fun copies() = logDir.listFiles()!!.filter { it.name.endsWith(".copy") }

    /**
     * The receiver is read straight after user2Bsp returns, which relies on the engine creating it
     * within that call.
     */
    private fun offer(type: Int = VideoAndAudio): ICastReceiver {
        caster.user2Bsp("caster", "offer $type")
        return listener.receiver!!
    }

    /**
     * The returned recorder holds everything the receiver reports from acceptance on.
     */
    private fun accept(receiver: ICastReceiver) = ReceiverEvents().also { receiver.acceptCast(it) }

    /**
     * Waits up to 5 s for the next request to reach the mock server; if none arrives, the !!
     * throws. Returns the multipart body as text.
     */
    private fun takeUpload() = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()

    @Test
    fun createEngineStartsTheStatisticsLogInTheExternalFilesFolder() {
        assertTrue(logDir.path.endsWith("tscastp2p"))
        // The engine's record is JSON text inside the content field, hence the escaped quotes in
        // the match.
        waitFor { todaysLines().any { it.getString("content").contains("\"createEngine\",\"selfUid\":\"me\"") } }
    }

    @Test
    fun setLoggerReceivesTheLibrarysLogLines() {
        assertTrue(logs.any { it.contains("engine created: selfUid=me") })
    }

    @Test
    fun changeSelfUidReportsTheNewUidAndRefusesAnEmptyOne() {
        assertEquals(Success, engine.changeSelfUid("me2"))
        // An empty uid is refused and raises no callback, so only the first change shows up in
        // events.
        assertEquals(InvalidOp, engine.changeSelfUid(""))
        assertEquals(listOf("uid me2 $Success"), listener.events)
        // Addresses read uid@server, so the new uid appears in the local half of the pair.
        assertTrue(accept(offer()).events.contains("pair me2@stun:relay caster@stun:relay"))
    }

    @Test
    fun transreceiverAnswersTheCasterAndLogsWhatTheEngineDoesNotKnow() {
        val receiver = offer()
        // An offer is answered at once with the new session id, before any accept.
        assertEquals(listOf("caster answer ${receiver.getSessionId()}"), caster.sent)

        caster.user2Bsp("caster", "hello there")
        // Type 7 is rejected as a bad cast type, so no second receiver is created.
        caster.user2Bsp("caster", "offer 7")
        // A frame from a uid with no session is logged as unknown, not delivered.
        caster.user2Bsp("nobody", "video abc")
        assertEquals(1, caster.sent.size)
        assertEquals(listOf("cast caster $VideoAndAudio"), listener.events)
        assertTrue(logs.any { it.contains("unknown message from caster: hello there") })
        assertTrue(logs.any { it.contains("bad cast type in offer from caster: 7") })
        assertTrue(logs.any { it.contains("unknown message from nobody: video abc") })

        // The second release adds nothing. After release, neither a key frame request nor a new
        // offer reaches the caster or the app, and no error about the released transreceiver is
        // logged.
        caster.release()
        caster.release()
        receiver.requestKeyFrame()
        caster.user2Bsp("caster", "offer 1")
        assertEquals(1, caster.sent.size)
        assertEquals(1, listener.events.size)
        assertTrue(logs.none { it.contains("the transreceiver is released") })
    }

    @Test
    fun anOfferReachesTheAppAsACastReceiver() {
        val receiver = offer(VideoOnly)
        assertEquals(listOf("cast caster $VideoOnly"), listener.events)
        // Session ids begin with the caster's uid.
        assertTrue(receiver.getSessionId()!!.startsWith("caster"))
    }

    @Test
    fun acceptedCastReportsStatusAddressesFramesAndRates() {
        val receiver = offer()
        val events = accept(receiver)
        caster.user2Bsp("caster", "video abcd")
        caster.user2Bsp("caster", "audio xy")
        // Rates are audio send, audio receive, video send and video receive, in bytes. The 4-byte
        // "abcd" gives 0 0 0 4. The 2-byte "xy" then raises audio receive to 2, and video stays at
        // 4.
        assertEquals(listOf("status $Connecting $Success", "pair me@stun:relay caster@stun:relay",
            "status $Connected $Success", "frame $Video abcd", "rate 0 0 0 4", "frame $Audio xy", "rate 0 2 0 4"), events.events)
        // The accept reply carries the same session id as the answer.
        assertEquals("caster accept ${receiver.getSessionId()}", caster.sent.last())
        waitFor { todaysLines().any { it.getString("content").contains("\"acceptCast\"") } }
    }

    @Test
    fun framesBeforeAcceptAndAudioOnAVideoOnlyCastAreDropped() {
        val receiver = offer(VideoOnly)
        // This frame arrives before accept, so it is dropped and logged as not accepted.
        caster.user2Bsp("caster", "video early")
        val events = accept(receiver)
        // Audio on a VideoOnly cast is dropped even after accept.
        caster.user2Bsp("caster", "audio xy")
        assertEquals(listOf("status $Connecting $Success", "pair me@stun:relay caster@stun:relay",
            "status $Connected $Success"), events.events)
        assertTrue(logs.any { it.contains("video frame dropped") && it.contains("not accepted") })
        assertTrue(logs.any { it.contains("audio frame dropped") && it.contains("video only") })
    }

    @Test
    fun requestKeyFrameAsksTheCasterAndTheNextVideoFrameGivesTheRoundTrip() {
        val events = accept(offer())
        listener.receiver!!.requestKeyFrame()
        assertEquals("caster keyframe", caster.sent.last())
        // No round trip yet: rtt is reported only when the next video frame follows the key frame
        // request.
        assertEquals(-1, events.rtt)
        caster.user2Bsp("caster", "video key")
        assertTrue(events.rtt >= 0)
    }

    @Test
    fun sessionIdIsTheOneAnsweredAndNullAfterRelease() {
        val receiver = offer()
        val id = receiver.getSessionId()!!
        assertEquals("caster answer $id", caster.sent.single())
        // Release clears the session id.
        receiver.release()
        assertNull(receiver.getSessionId())
    }

    @Test
    fun stopCastClosesTheSessionTellsTheCasterAndCountsTheFrames() {
        val receiver = offer()
        val events = accept(receiver)
        caster.user2Bsp("caster", "video abc")
        receiver.stopCast()
        assertEquals("status $Closed $Success", events.events.last())
        assertEquals("caster bye", caster.sent.last())
        // The stopCast record counts the 3 bytes of "abc".
        waitFor { todaysLines().any { it.getString("content").contains("\"stopCast\"") && it.getString("content").contains("\"videoBytes\":3") } }

        // Here the caster ends the session: an incoming bye gives the same Closed status.
        val second = accept(offer())
        caster.user2Bsp("caster", "bye")
        assertEquals("status $Closed $Success", second.events.last())
    }

    @Test
    fun releasingTheReceiverUploadsTheStatisticsAtOnce() {
        server.enqueue(MockResponse())
        val receiver = offer()
        accept(receiver)
        // Release uploads straight away instead of waiting out the 60 000 ms interval.
        receiver.release()
        assertTrue(takeUpload().contains("acceptCast"))
    }

    @Test
    fun releasingTheEngineReportsOnReleasedAndClosesTheStatisticsLog() {
        server.enqueue(MockResponse())
        val events = accept(offer())
        engine.release(false)
        // Open sessions are closed by engine release, and onReleased reports true even though
        // release was called with false.
        assertEquals("status $Closed $Success", events.events.last())
        assertEquals("released true", listener.events.last())
        assertTrue(takeUpload().contains("createEngine"))
        // The private context field is read by reflection. It becomes null once the statistics log
        // has shut down, which happens off the test thread, hence the wait.
        val context = StatisticsLog::class.java.getDeclaredField("context").apply { isAccessible = true }
        waitFor { context.get(StatisticsLog.getInstance()) == null }

        // A released engine answers -1 and drops incoming offers with a log line.
        assertEquals(-1, engine.changeSelfUid("again"))
        caster.user2Bsp("caster", "offer 1")
        assertEquals(listOf("cast caster $VideoAndAudio", "released true"), listener.events)
        assertTrue(logs.any { it.contains("dropped: the engine is released") })
    }

    @Test
    fun castConfigKeepsWhatIsSet() {
        CastConfig.connectTimeout = 4_000
        CastConfig.keepAliveTimeout = 9_000
        CastConfig.requestKeyFrameInterval = 3
        assertEquals(listOf(4_000, 9_000, 3),
            listOf(CastConfig.connectTimeout, CastConfig.keepAliveTimeout, CastConfig.requestKeyFrameInterval))
    }

    @Test
    fun statisticsMessageBecomesOneJsonLineOfTheDaysFile() {
        listener.onStatisticsMessageCallback("{\"event\":\"probe\"}")
        waitFor { todaysLines().any { it.getString("content") == "{\"event\":\"probe\"}" } }
        val line = todaysLines().single { it.getString("content") == "{\"event\":\"probe\"}" }
        assertEquals(1, line.getInt("logType"))
        assertEquals(AndroidUniqueIdUtils.getUniqueId(app), line.getString("deviceId"))
        assertEquals("android", line.getString("os"))
        // The timestamp must lie within the last minute, which leaves room for the asynchronous
        // write.
        assertTrue(System.currentTimeMillis() - line.getLong("timestamp") in 0..60_000)
    }

    @Test
    fun updateLogNowPostsASnapshotThatIsDeletedOnSuccess() {
        server.enqueue(MockResponse())
        // Waits for the engine's own line, so the day file has something to upload.
        waitFor { todaysLines().isNotEmpty() }
        StatisticsLog.getInstance().updateLogNow()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/collect", request.path)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        // The uploaded part is a .copy snapshot of the day file, not the live file.
        assertTrue(request.body.readUtf8().contains("_StatisticsLog.copy\""))
        // On success the snapshot is deleted and the day file is emptied.
        waitFor { copies().isEmpty() }
        assertTrue(todaysLines().isEmpty())
    }

    @Test
    fun onANewDayTheOldFileIsUploadedAndOneCollectCycleGoesOn() {
        server.enqueue(MockResponse())
        waitFor { todaysLines().isNotEmpty() }
        // This config is pinned to a fixed earlier file name, so writes go there and not to
        // today's file.
        val config = TSLogConfig.Builder().setFilePath(logDir.path).setFileName("2020_01_01")
            .setLogServerUrl(server.url("/collect").toString()).setShouldUpload(true).build()
        val log = StatisticsLog.getInstance().apply { init(app, config) }
        listener.onStatisticsMessageCallback("before midnight")
        waitFor { File(logDir, "2020_01_01_StatisticsLog.txt").readText().contains("before midnight") }
        // Zeroing the private mCurrentDay makes the next write see a change of day.
        TSLogConfig::class.java.getDeclaredField("mCurrentDay").apply { isAccessible = true }.set(config, 0L)
        listener.onStatisticsMessageCallback("after midnight")
        // The day change uploads the old file's content first, then the new line goes into today's
        // file.
        assertTrue(takeUpload().contains("before midnight"))
        waitFor { todaysLines().any { it.getString("content") == "after midnight" } }
        val pipeline = StatisticsLog::class.java.getDeclaredField("writeSendLogPipeline").apply { isAccessible = true }.get(log) as InvokingPipeline
        // Dumping the pipeline's looper queue shows exactly one message with a when= time. The
        // upload cycle stays single through the re-init and the day change.
        val queued = StringBuilder().also { text -> pipeline.handler.looper.dump({ text.appendLine(it) }, "") }
        assertEquals(1, queued.lines().count { it.contains("when=") })
    }

    @Test
    fun aFailedUploadIsKeptAndSentAgainOnTheNextInterval() {
        // The first upload answer is 500, so its snapshot is kept; the next two answers succeed.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        waitFor { todaysLines().isNotEmpty() }
        // A 100 ms interval lets the timed upload fire during the sleep.
        pointStatisticsAtServer(100)
        SystemClock.sleep(100)
        assertTrue(takeUpload().contains("createEngine"))
        // The failed upload leaves exactly one .copy file behind.
        assertEquals(1, copies().size)

        listener.onStatisticsMessageCallback("second")
        waitFor { todaysLines().isNotEmpty() }
        SystemClock.sleep(100)
        // On the next interval the kept snapshot and the new day content go out as two requests,
        // in either order.
        val resent = listOf(takeUpload(), takeUpload())
        assertTrue(resent.any { it.contains("createEngine") } && resent.any { it.contains("second") })
        waitFor { copies().isEmpty() }
    }
}
