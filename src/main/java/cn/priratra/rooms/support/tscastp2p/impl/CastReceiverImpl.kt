/*
 * Forwards cast receiver calls to native code using the handle in nativeInstance, which is
 * assigned from outside this class. A zero handle makes acceptCast, stopCast and release do
 * nothing and makes getSessionId return null.
 */
package cn.priratra.rooms.support.tscastp2p.impl

import cn.priratra.rooms.support.tscastp2p.ICastReceiver
import cn.priratra.rooms.support.tscastp2p.callback.ReceiverEventListener
import cn.priratra.rooms.support.tscastp2p.impl.log.StatisticsLog

internal class CastReceiverImpl : ICastReceiver() {

    var nativeInstance: Long = 0L

    override fun acceptCast(receiverEventListener: ReceiverEventListener) {
        if (nativeInstance==0L){
            return
        }

        CastReceiverJniApi.acceptCast(nativeInstance, receiverEventListener)
    }

    override fun stopCast() {
        if (nativeInstance==0L){
            return
        }
        CastReceiverJniApi.stopCast(nativeInstance)
    }

    override fun release() {
        if (nativeInstance == 0L) {
            return
        }
        CastReceiverJniApi.release(nativeInstance)
        // Cleared so that a second release returns early instead of releasing the same handle
        // again.
        nativeInstance = 0L

        // Runs only after a real release, not when the handle was already zero.
        StatisticsLog.getInstance().updateLogNow()
    }

    override fun getSessionId(): String? {
        if (nativeInstance == 0L) {
            return null
        }
        return CastReceiverJniApi.getSessionId(nativeInstance)
    }

    override fun requestKeyFrame() {
        CastReceiverJniApi.requestKeyFrame(nativeInstance)
    }

}
