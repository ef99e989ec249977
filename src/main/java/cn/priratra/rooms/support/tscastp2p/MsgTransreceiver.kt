/*
 * Bridges text messages between app code and the native engine: construction registers this object
 * with the native engine through nativeInit, subclasses implement bsp2User, and user2Bsp passes
 * incoming messages to native code. The engine passed in must come from
 * ICastP2pEngine.createEngine, and release ends the native side of this object.
 */
package cn.priratra.rooms.support.tscastp2p

import cn.priratra.rooms.support.tscastp2p.impl.CastP2pEngineImpl

abstract class MsgTransreceiver(engine: ICastP2pEngine) {
    private external fun nativeInit(nativeEngineInstance:Long, msgTransreceiver: MsgTransreceiver): Long
    private external fun nativeRelease(nativeTransreceiverInstance: Long)
    private external fun user2Bsp_jni(nativeTransreceiverInstance: Long, fromUid: String, msg: String)
    internal var engineImpl: CastP2pEngineImpl? = null;
    var nativeEngineInstance: Long = 0;
    var nativeMsgTransreceiverInstance: Long = 0;
    abstract fun bsp2User(toUid: String, msg: String)

    open fun user2Bsp(fromUid: String, msg: String) {
        // Returns silently after release, or if nativeInit returned zero.
        if (nativeMsgTransreceiverInstance == 0L) return
        engineImpl?.run {
            if (this@MsgTransreceiver.nativeEngineInstance == 0L) return
            // Inside run, this is the engine, so sends from every transreceiver sharing one engine
            // are serialized on the same lock.
            synchronized (this) {
                user2Bsp_jni(nativeMsgTransreceiverInstance, fromUid, msg)
            }
        }
    }

    init {
        // Any engine not built by createEngine fails here with ClassCastException, before the null
        // check below.
        this.engineImpl = engine as CastP2pEngineImpl;
        this.nativeEngineInstance = engineImpl?.nativeInstance ?: 0;
        // A zero engine handle means the engine has no native side, so construction fails instead
        // of passing zero to nativeInit.
        if (engineImpl == null || nativeEngineInstance == 0L) {
            throw RuntimeException("parameter error for MsgTransreceiver init fun ")
        }
        nativeMsgTransreceiverInstance = nativeInit(nativeEngineInstance, this)
    }

    open fun release() {
        if (nativeMsgTransreceiverInstance == 0L) return
        nativeRelease(nativeMsgTransreceiverInstance)
        // Cleared so a second release or a later user2Bsp returns early.
        nativeMsgTransreceiverInstance = 0
    }
}
