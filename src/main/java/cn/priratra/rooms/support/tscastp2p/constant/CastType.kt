/*
 * Source-retained marker with no runtime effect; a marked Int parameter may still receive any
 * value.
 */
package cn.priratra.rooms.support.tscastp2p.constant

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.VALUE_PARAMETER)
annotation class CastType
