/*
 * Binds engine calls to native code: createEngine returns a handle as a Long, which every other
 * function takes as its first argument.
 */
package cn.priratra.rooms.support.tscastp2p.impl

import cn.priratra.rooms.support.tscastp2p.callback.CastP2pEngineEventListener

internal object CastP2PEngineJniApi {
     external fun createEngine(
        selfUid: String,
        iceServices: Array<String>,
        listener: CastP2pEngineEventListener
    ): Long

    external fun release(instance: Long, async: Boolean)

    external fun changeSelfUid(instance: Long, newUid: String): Int

    external fun user2Bsp(instance: Long, fromUid: String, msg: String)
}
