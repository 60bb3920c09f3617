// Stand-in for Sceneform's vector and quaternion math (a renderer's, not to be had here).
package com.google.ar.sceneform.math

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The fields are read-only here, whereas Sceneform's Vector3 has public mutable x, y and z fields.
 */
class Vector3(@JvmField val x: Float = 0f, @JvmField val y: Float = 0f, @JvmField val z: Float = 0f) {
    fun length() = sqrt(x * x + y * y + z * z)

    fun normalized(): Vector3 {
        val length = length()
        return if (length == 0f) Vector3() else Vector3(x / length, y / length, z / length)
    }

    companion object {
        @JvmStatic fun subtract(a: Vector3, b: Vector3) = Vector3(a.x - b.x, a.y - b.y, a.z - b.z)
        @JvmStatic fun up() = Vector3(0f, 1f, 0f)
        /**
         * This is internal here, whereas Sceneform's Vector3.cross is public.
         */
        internal fun cross(a: Vector3, b: Vector3) =
            Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x)
    }
}

/**
 * The fields are read-only here, whereas Sceneform's Quaternion has public mutable x, y, z and w
 * fields.
 */
class Quaternion(
    @JvmField val x: Float = 0f, @JvmField val y: Float = 0f, @JvmField val z: Float = 0f, @JvmField val w: Float = 1f
) {
    fun inverted() = Quaternion(-x, -y, -z, w)

    /** This turn applied to v. */
    fun rotateVector(v: Vector3): Vector3 {
        val turned = multiply(multiply(this, Quaternion(v.x, v.y, v.z, 0f)), inverted())
        return Vector3(turned.x, turned.y, turned.z)
    }

    companion object {
        /** b's turn first, then a's. */
        @JvmStatic fun multiply(a: Quaternion, b: Quaternion) = Quaternion(
            a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
            a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
            a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
            a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z
        )

        @JvmStatic fun axisAngle(axis: Vector3, degrees: Float): Quaternion {
            val half = Math.toRadians(degrees / 2.0).toFloat()
            val unit = axis.normalized()
            return Quaternion(unit.x * sin(half), unit.y * sin(half), unit.z * sin(half), cos(half))
        }

        /** Turns the forward axis (0, 0, -1) onto forward, with the Y axis toward up. */
        @JvmStatic fun lookRotation(forward: Vector3, up: Vector3): Quaternion {
            val back = Vector3(-forward.x, -forward.y, -forward.z).normalized()
            val right = Vector3.cross(up, back).normalized()
            val top = Vector3.cross(back, right)
            // The turn whose matrix has the columns right, top and back.
            val trace = right.x + top.y + back.z
            return when {
                trace > 0 -> {
                    val s = sqrt(trace + 1) * 2
                    Quaternion((top.z - back.y) / s, (back.x - right.z) / s, (right.y - top.x) / s, s / 4)
                }
                right.x > top.y && right.x > back.z -> {
                    val s = sqrt(1 + right.x - top.y - back.z) * 2
                    Quaternion(s / 4, (top.x + right.y) / s, (back.x + right.z) / s, (top.z - back.y) / s)
                }
                top.y > back.z -> {
                    val s = sqrt(1 + top.y - right.x - back.z) * 2
                    Quaternion((top.x + right.y) / s, s / 4, (back.y + top.z) / s, (back.x - right.z) / s)
                }
                else -> {
                    val s = sqrt(1 + back.z - right.x - top.y) * 2
                    Quaternion((back.x + right.z) / s, (back.y + top.z) / s, s / 4, (right.y - top.x) / s)
                }
            }
        }
    }
}
