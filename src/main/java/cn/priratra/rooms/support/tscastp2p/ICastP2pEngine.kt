/*
 * Defines the public engine handle: callers get an engine only through the companion factory,
 * which always builds the native-backed implementation, and end it with release.
 */
package cn.priratra.rooms.support.tscastp2p

import android.content.Context
import cn.priratra.rooms.support.tscastp2p.callback.CastP2pEngineEventListener
import cn.priratra.rooms.support.tscastp2p.callback.Logger
import cn.priratra.rooms.support.tscastp2p.impl.CastP2pEngineImpl
import cn.priratra.rooms.support.tscastp2p.impl.logger.PrintLog

abstract class ICastP2pEngine {

    companion object {
        fun createEngine(
            context: Context,
            selfUid: String,
            iceServices: List<String>,
            castP2pEngineEventListener: CastP2pEngineEventListener
        ): ICastP2pEngine {
           // toMutableList gives the implementation a new list, so later changes to the caller's
           // list do not reach the engine.
           return CastP2pEngineImpl(context, selfUid, iceServices.toMutableList(), castP2pEngineEventListener)
        }

        fun setLogger(logger: Logger) {
            // The logger is set globally through PrintLog, not per engine, so the last call wins
            // for every engine.
            PrintLog.setLogger(logger)
        }
    }

    /**
     * 设置关闭ICastP2pEngine
     */
    abstract fun release(async: Boolean)

    /**
     * 设置用户 ID
     * @param newUid    本地的 uid 信息
     */
    abstract fun changeSelfUid(newUid: String): Int
}
