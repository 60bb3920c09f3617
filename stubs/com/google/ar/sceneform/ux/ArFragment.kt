// Stand-in for Sceneform's ArFragment (a renderer and an AR device, not to be had here): its view is an
// ArSceneView, and a touch that goes down and up on it at pixel (x, y) hits the floor plane at
// (x/1000, 0, y/1000) metres.
package com.google.ar.sceneform.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.ArSceneView

class ArFragment : Fragment() {
    fun interface OnTapArPlaneListener {
        fun onTapPlane(hitResult: HitResult, plane: Plane?, motionEvent: MotionEvent?)
    }

    lateinit var arSceneView: ArSceneView
        private set
    private val floor = Plane()
    private var onTapArPlaneListener: OnTapArPlaneListener? = null

    fun setOnTapArPlaneListener(listener: OnTapArPlaneListener?) {
        onTapArPlaneListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arSceneView = ArSceneView(inflater.context)
        var down = false
        arSceneView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> down = true
                // Any down followed by an up counts as a tap here, however far apart they are.
                // Sceneform detects taps with a gesture detector, so drags do not count.
                MotionEvent.ACTION_UP -> if (down) {
                    down = false
                    onTapArPlaneListener?.onTapPlane(HitResult(event.x / 1000, 0f, event.y / 1000), floor, event)
                }
            }
            true
        }
        return arSceneView
    }
}
