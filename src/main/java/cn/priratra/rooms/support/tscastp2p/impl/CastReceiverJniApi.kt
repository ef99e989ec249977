/*
 * Declares native receiver functions, each taking the handle that CastReceiverImpl keeps;
 * getSessionId is declared to return a non-null String.
 */
package cn.priratra.rooms.support.tscastp2p.impl

import cn.priratra.rooms.support.tscastp2p.callback.ReceiverEventListener

internal object CastReceiverJniApi {
    external fun acceptCast(instance: Long,listener: ReceiverEventListener)

    external fun stopCast(instance: Long)

    external fun release(instance: Long)

    external fun getSessionId(instance: Long): String

    external fun requestKeyFrame(instance: Long)

}
