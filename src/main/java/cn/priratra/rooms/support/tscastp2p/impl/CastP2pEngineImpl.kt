/*
 * Wraps a native P2P engine. Construction loads the JNI library, starts statistics logging, then
 * creates the engine and keeps its handle in nativeInstance. release and changeSelfUid act on that
 * handle and treat zero as meaning no engine exists.
 */
package cn.priratra.rooms.support.tscastp2p.impl

import android.content.Context
import cn.priratra.rooms.support.tscastp2p.ICastP2pEngine
import cn.priratra.rooms.support.tscastp2p.callback.CastP2pEngineEventListener
import cn.priratra.rooms.support.tscastp2p.impl.log.StatisticsLog
import cn.priratra.rooms.support.tscastp2p.impl.log.TSLogConfig

internal class CastP2pEngineImpl(
    context: Context,
    selfUid: String,
    iceServices: MutableList<String>,
    castP2pEngineEventListener: CastP2pEngineEventListener
) : ICastP2pEngine() {

    var nativeInstance: Long = 0L

    init {
        // The library must be loaded before init runs, since createEngine is an external function
        // that depends on it.
        System.loadLibrary("tscastp2p_jni")

        StatisticsLog.getInstance().init(
            context,
            TSLogConfig.Builder()
                .setBufferSize(1024 * 10)
                .setUploadInterval(1000 * 60)
                .setLogServerUrl("https://data-center.example/tsCastP2PBsp/v1/collect-logan")
                .setFilePath(context.getExternalFilesDir("tscastp2p")?.absolutePath)
                .setShouldUpload(true)
                .build()
        )

        init(selfUid, iceServices, castP2pEngineEventListener)
    }

    fun init(selfUid: String, iceServices: MutableList<String>, castP2pEngineEventListener: CastP2pEngineEventListener) {
        nativeInstance = CastP2PEngineJniApi.createEngine(selfUid, iceServices.toTypedArray(),castP2pEngineEventListener)
    }

    override fun release(async: Boolean) {
        if (nativeInstance == 0L) {
            return
        }
        synchronized(this) {
            CastP2PEngineJniApi.release(nativeInstance, async)
            // Zeroing the handle makes later release calls return early and changeSelfUid return
            // -1.
            nativeInstance = 0L
        }
    }

    @Synchronized
    override fun changeSelfUid(newUid: String): Int {
        if (nativeInstance == 0L) {
            return -1
        }
        return CastP2PEngineJniApi.changeSelfUid(nativeInstance, newUid)
    }

}
