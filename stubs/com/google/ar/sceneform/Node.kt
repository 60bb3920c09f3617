// Stand-in for Sceneform's scene graph (a renderer, not to be had here): nodes, anchors and the scene.
package com.google.ar.sceneform

import android.content.Context
import android.view.View
import com.google.ar.core.Anchor
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Renderable

open class NodeParent {
    /**
     * This is a plain mutable list here, whereas Sceneform hands out a read-only list of children.
     */
    val children = ArrayList<Node>()

    fun removeChild(child: Node) {
        if (child.parent === this) child.parent = null
    }
}

open class Node : NodeParent() {
    var renderable: Renderable? = null
    var localPosition = Vector3()
    private var localRotation = Quaternion()

    /** Moves the node from its old parent's children to the new one's; null takes it off. */
    var parent: NodeParent? = null
        @JvmName("changeParent") set(value) {
            field?.children?.remove(this)
            field = value
            value?.children?.add(this)
        }

    fun setParent(parent: NodeParent?) {
        this.parent = parent
    }

    val worldPosition: Vector3
        get() {
            val parent = parent as? Node ?: return localPosition
            val turned = parent.worldRotation.rotateVector(localPosition)
            val origin = parent.worldPosition
            return Vector3(origin.x + turned.x, origin.y + turned.y, origin.z + turned.z)
        }

    var worldRotation: Quaternion
        get() = (parent as? Node)?.let { Quaternion.multiply(it.worldRotation, localRotation) } ?: localRotation
        set(value) {
            localRotation = (parent as? Node)?.let { Quaternion.multiply(it.worldRotation.inverted(), value) } ?: value
        }
}

/** A node that sits at its anchor's position. */
class AnchorNode(val anchor: Anchor?) : Node() {
    /**
     * This copies the anchor's point once, at construction. Sceneform's AnchorNode instead follows
     * the anchor's pose on every frame update.
     */
    init {
        if (anchor != null) localPosition = Vector3(anchor.x, anchor.y, anchor.z)
    }
}

class Scene : NodeParent()

/** The AR view: it holds the scene. */
class ArSceneView(context: Context) : View(context) {
    val scene = Scene()
}
