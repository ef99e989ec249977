/*
 * Source-only marker for Int parameters or type parameters; the compiler drops it and enforces no
 * value range.
 */
package cn.priratra.rooms.support.tscastp2p.constant

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.VALUE_PARAMETER)
annotation class FrameType
