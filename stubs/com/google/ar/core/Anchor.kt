// Stand-in for ARCore (a device, not to be had here): the one floor plane, hits on it and anchors.
package com.google.ar.core

/** The one flat floor plane that taps hit. */
class Plane

/** A hit at a point (x, y, z), in metres, on the floor plane. */
class HitResult(private val x: Float, private val y: Float, private val z: Float) {
    fun createAnchor() = Anchor(x, y, z)
}

/** A fixed point in the world; detach() stops it. */
class Anchor(val x: Float, val y: Float, val z: Float) {
    var isDetached = false
        private set

    /**
     * This only sets the flag. ARCore's detach also removes the anchor from its session and sets
     * its tracking state to STOPPED.
     */
    fun detach() {
        isDetached = true
    }
}
