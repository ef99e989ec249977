/*
 * Marker kept only in source, placed on Int parameters; it performs no check at compile time or
 * runtime.
 */
package cn.priratra.rooms.support.tscastp2p.constant

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.VALUE_PARAMETER)
annotation class ErrorCode
