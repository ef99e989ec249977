/*
 * Single-method sink that ICastP2pEngine.setLogger hands to PrintLog.
 */
package cn.priratra.rooms.support.tscastp2p.callback

interface Logger {
    fun log(msg: String)
}
