/*
 * Receives engine events through overridable no-op defaults, while statistics and release are
 * forwarded to the StatisticsLog singleton.
 */
package cn.priratra.rooms.support.tscastp2p.callback

import cn.priratra.rooms.support.tscastp2p.ICastReceiver
import cn.priratra.rooms.support.tscastp2p.impl.log.StatisticsLog

abstract class CastP2pEngineEventListener {
    /**
     *  因为异常或本方调用changeSelfUid造成selfUid 变化回调
     */
    open fun onSelfUidChanged(newSelfId: String, errorCode: Int) {

    }

    open fun onReceiveCastCreated(fromUid: String, type: Int, castReceiver: ICastReceiver) {

    }

    /**
     * 统计信息
     * @param jsonMsg: 统计的字符串
     */
    fun onStatisticsMessageCallback(jsonMsg: String) {
        // This method is final, so subclasses cannot route statistics away from StatisticsLog.
        StatisticsLog.getInstance().writeLog(jsonMsg);
    }

    /**
     * An override that skips super leaves the statistics log unreleased.
     */
    open fun onReleased(finished: Boolean)  {
        StatisticsLog.getInstance().release();
    }
}
