/*
 * Reads and writes native settings: connect and keep-alive timeouts in milliseconds, and the
 * key-frame request interval in seconds.
 */
package cn.priratra.rooms.support.tscastp2p.impl

internal object CastConfigJniApi {
    external fun getConnectTimeout(): Int

    external fun setConnectTimeout(millis: Int)

    external fun getKeepAliveTimeout(): Int

    external fun setKeepAliveTimeout(millis: Int)

    external fun getRequestKeyFrameInterval(): Int

    external fun setRequestKeyFrameInterval(seconds: Int)
}
