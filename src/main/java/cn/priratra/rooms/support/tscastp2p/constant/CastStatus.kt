/*
 * Source-retained marker for Int parameters; the compiler discards it, so nothing checks which
 * constants a marked value holds.
 */
package cn.priratra.rooms.support.tscastp2p.constant

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.VALUE_PARAMETER)
annotation class CastStatus
