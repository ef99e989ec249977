/*
 * Groups plain Int codes for errors, cast types, frame types and connection states; groups reuse
 * values, so 0 means Success, VideoOnly, Video or New.
 */
package cn.priratra.rooms.support.tscastp2p.constant

const val Success = 0
const val InvalidOp = 1
const val InvalidSdp = 2
const val ConnectTimeout = 3
const val ConnectFailed = 4
const val Other = 5

const val VideoOnly  = 0
const val VideoAndAudio  = 1

const val Video = 0
const val Audio = 1


const val New = 0
const val Connecting = 1
const val Reconnecting = 2
const val Connected = 3
const val Failed = 4
const val Closed = 5
