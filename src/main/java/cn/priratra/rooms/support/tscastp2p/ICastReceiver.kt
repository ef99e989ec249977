/*
 * Declares the receiving side of one cast session, from acceptance with a listener through
 * key-frame requests, stop and release.
 */
package cn.priratra.rooms.support.tscastp2p

import cn.priratra.rooms.support.tscastp2p.callback.ReceiverEventListener

abstract class ICastReceiver {
    abstract fun acceptCast(receiverEventListener: ReceiverEventListener)
    abstract fun stopCast()
    abstract fun requestKeyFrame()
    abstract fun release()
    abstract fun getSessionId(): String?
}
