package cn.priratra.rooms.support.tscastp2p.callback

/**
 * Every callback defaults to a no-op, so subclasses override only the ones they need.
 */
abstract class ReceiverEventListener {
    /**
     * 端与端之间的连接状态改变回调
     * @param status    连接状态
     * @param errorCode 连接状态变化的原因
     */
    open fun onStatusChangeCallback(status: Int, errorCode: Int) {

    }
    /**
     * 音视频帧回调
     * @param type      回调帧类型，使用 type 判断回调帧是 Video 帧还是 Audio 帧
     * @param frameData 帧数据
     */
    open fun onAvFrameCallback(type: Int, frameData: ByteArray, timestamp: Long) {

    }

    /**
     * ICE 连接的地址信息回调
     * @param local  本地使用的地址信息
     * @param remote 对方使用的地址信息
     */
    open fun onAddressPairCallback(local: String, remote: String) {

    }

    /**
     * 输出音视频帧通道的接收速率
     * @param audioSendByteRate    音频帧发送速率
     * @param audioReceiveByteRate 音频帧接收速率
     * @param videoSendByteRate    视频帧发送速率
     * @param videoReceiveByteRate 视频帧接收速率
     */
    open fun onAvFrameByteRate(audioSendByteRate: Int, audioReceiveByteRate: Int, videoSendByteRate: Int, videoReceiveByteRate: Int) {

    }

    open fun onRtt(rtt: Int) {

    }

}
