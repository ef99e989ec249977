/*
 * Exposes three tuning values of the native cast library as Kotlin properties; each getter and
 * setter calls straight through to CastConfigJniApi, so nothing is cached on the Kotlin side.
 */
package cn.priratra.rooms.support.tscastp2p

import cn.priratra.rooms.support.tscastp2p.impl.CastConfigJniApi

object CastConfig {
    init {
        // Runs on the first access to the object, so the native library is loaded before any
        // property call reaches a JNI method.
        System.loadLibrary("tscastp2p_jni")
    }

    var connectTimeout: Int
        set(value) {
            CastConfigJniApi.setConnectTimeout(value)
        }
        get() {
            return CastConfigJniApi.getConnectTimeout()
        }
    var keepAliveTimeout: Int
        set(value) {
            CastConfigJniApi.setKeepAliveTimeout(value)
        }
        get() {
            return CastConfigJniApi.getKeepAliveTimeout()
        }
    var requestKeyFrameInterval: Int
        set(value) {
            CastConfigJniApi.setRequestKeyFrameInterval(value)
        }
        get() {
            return CastConfigJniApi.getRequestKeyFrameInterval()
        }
}
