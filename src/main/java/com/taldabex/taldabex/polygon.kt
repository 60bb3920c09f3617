/*
 * Lets the user tap detected AR planes to place anchors, draws a thin line from each new anchor to
 * the one before it, and once four anchors exist lays a quad over them that shows an image from
 * the Intent, repeated in tiles. onCreate loads a model only to borrow its material for the lines,
 * reads the image URI and size, derives the starting tile counts, and wires four resize buttons
 * and the plane-tap listener. Each tap goes through onArPlaneTapped, and the fourth one loads the
 * texture, makes an opaque material from it and hands that to buildQuadRenderable. The resize
 * buttons change widthTiles or heightTiles, take the anchors out of the scene, then run the same
 * texture, material and quad chain. The tile counts, anchorNodes and quadNode are the state all
 * these paths share, and every rebuild detaches the old quad before adding the new one.
 */
package com.taldabex.taldabex

import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.Vertex
import com.google.ar.sceneform.ux.ArFragment
import java.util.ArrayList
import java.util.concurrent.ExecutionException

class polygon : AppCompatActivity() {


    var arFragment:ArFragment?=null
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    /**
     * Number of times the image repeats across the quad, used as the largest U coordinate;
     * onCreate sets the starting value and the buttons change it by whole steps.
     */
    private var widthTiles: Float = 0f
    private var heightTiles: Float = 0f
    /**
     * Anchor nodes in tap order; the first four give the quad's corners, and the list is never
     * cleared, so nodes already taken out of the scene still supply those positions.
     */
    var anchorNodes= ArrayList<AnchorNode>()
    /**
     * Taken from the model loaded in onCreate and reused by every line cylinder; it stays null
     * until that load completes.
     */
    private var lineMaterial: Material? = null
    /**
     * The quad currently in the scene, kept so that each rebuild can detach it and only one quad
     * is shown.
     */
    private var quadNode: Node? = null


    private fun incrementHeightTiles(ImgUrl: String?, view: View){
        heightTiles+=1
        // Takes every anchor node out of the scene and detaches its anchor; the lines hang under
        // these nodes, so they disappear as well, but the nodes stay in anchorNodes so the rebuilt
        // quad can still read their positions.
        for(i in anchorNodes.indices){
            arFragment?.arSceneView?.scene?.removeChild(anchorNodes[i])
            anchorNodes[i].anchor?.detach()
            anchorNodes[i].parent = null
            anchorNodes[i].renderable=null
        }
        // REPEAT wrap is what makes UV values above 1 tile the image; LINEAR filtering smooths it
        // when it is scaled up or down.
        val sampler = Texture.Sampler.builder()
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR)
            .setWrapMode(Texture.Sampler.WrapMode.REPEAT)
            .build()

        // The texture loads asynchronously, so the quad is rebuilt with whatever heightTiles holds
        // when the callback runs.
        Texture.builder()
            .setSource(this, Uri.parse(ImgUrl))
            .setSampler(sampler) // use the custom Sampler
            .build()
            .thenAccept { texture ->
                applyTextureAfterHeightAdd(texture)
            }

    }
    private fun applyTextureAfterHeightAdd(texture: Texture) {
        // Builds the material, then the quad over the first four anchors, then swaps it in; if
        // material is null, the new node carries no renderable.
        MaterialFactory.makeOpaqueWithTexture(this, texture).thenAccept { material: Material? ->
            val modelNode = Node()

            val renderable: ModelRenderable? = material?.let {
                buildQuadRenderable(anchorNodes, it)
            }

            quadNode?.parent = null
            quadNode = modelNode
            // The node sits at the scene root, matching the corners, which are the anchors'
            // localPositions and so their world positions, since the anchors were direct children
            // of the scene.
            modelNode.setParent(arFragment!!.arSceneView.scene)
            modelNode.renderable = renderable
        }
    }

    /**
     * Needs at least two anchors; draws a cylinder between the second-to-last anchor and the last
     * one, sized to the distance between them.
     */
    private fun connectLastTwoAnchors() {
        val first = anchorNodes[anchorNodes.size - 2].worldPosition
        val second = anchorNodes[anchorNodes.size - 1].worldPosition

        val difference = Vector3.subtract(first, second)
        val length = difference.length()

        // The cylinder's center is offset by half its length along local Y, so it starts at the
        // node origin; anchors 0.3 apart give length 0.3 and a center at 0.15.
        val lineRenderable: Renderable = ShapeFactory.makeCylinder(
            0.0025f,                          // radius
            length,                          // length
            Vector3(0f, length / 2, 0f),     // local position
            lineMaterial                     // reuse material
        )
        lineRenderable.isShadowReceiver = false
        lineRenderable.isShadowCaster = false

        val lineNode = Node()
        lineNode.renderable = lineRenderable
        // Parenting to the earlier anchor puts the cylinder's base on it, and the line leaves the
        // scene with that anchor.
        lineNode.setParent(anchorNodes[anchorNodes.size - 2])

        val directionFromTopToBottom = Vector3.subtract(first, second).normalized()
        val rotationFromAToB = Quaternion.lookRotation(directionFromTopToBottom, Vector3.up())
        // lookRotation aims the node along the anchor-to-anchor direction, and the extra 90° turn
        // about X brings the cylinder's long axis, local Y, onto that direction.
        lineNode.worldRotation = Quaternion.multiply(rotationFromAToB, Quaternion.axisAngle(Vector3(1f, 0f, 0f), 90f))
    }
    /**
     * Requires at least four anchors, or it throws. Each of the first four anchors' localPosition
     * becomes one corner, used in tap order.
     */
    private fun buildQuadRenderable(anchors: List<AnchorNode>, material: Material): ModelRenderable {
        if (anchors.size < 4) throw IllegalStateException("Fewer than 4 anchors")

        // Corners are used in tap order and the triangles below fan out from v0, so the taps must
        // go around the outline; tapping across a diagonal makes the two triangles overlap as a
        // bow tie.
        val v0 = anchors[0].localPosition
        val v1 = anchors[1].localPosition
        val v2 = anchors[2].localPosition
        val v3 = anchors[3].localPosition

        // Every vertex gets the world up normal, whatever the tapped plane's orientation.
        val up = Vector3.up()


        // The tile counts are the UV extents: with widthTiles 6 and heightTiles 3 the image
        // repeats 6 times along the edge from v2 to v1 and 3 times along the edge from v2 to v3.
        val uv0 = Vertex.UvCoordinate(widthTiles,  heightTiles) // right top
        val uv1 = Vertex.UvCoordinate(0.0f, 0.0f) // left bottom
        val uv2 = Vertex.UvCoordinate(widthTiles,  0.0f)      // right bottom
        val uv3 = Vertex.UvCoordinate(0.0f,  heightTiles)      // left top


        val vertices = arrayListOf(
            Vertex.builder().setPosition(v0).setNormal(up).setUvCoordinate(uv0).build(), // top right
            Vertex.builder().setPosition(v1).setNormal(up).setUvCoordinate(uv2).build(), // bottom right
            Vertex.builder().setPosition(v2).setNormal(up).setUvCoordinate(uv1).build(), // bottom left
            Vertex.builder().setPosition(v3).setNormal(up).setUvCoordinate(uv3).build()  // top left
        )

        // The two triangles share the diagonal from v0 to v2 and together cover the quad.
        val triangleIndices = listOf(
            0, 1, 2,  // first triangle
            0, 2, 3   // second triangle
        )

        val submesh = RenderableDefinition.Submesh.builder()
            .setTriangleIndices(triangleIndices)
            .setMaterial(material)
            .build()

        val definition = RenderableDefinition.builder()
            .setVertices(vertices)
            .setSubmeshes(listOf(submesh))
            .build()

        // get() blocks until the model is built, and an interruption or a build failure is
        // rethrown as an AssertionError.
        val renderable = try {
            ModelRenderable.builder()
                .setSource(definition)
                .build()
                .get()
        } catch (e: InterruptedException) {
            throw AssertionError("Error creating renderable.", e)
        } catch (e: ExecutionException) {
            throw AssertionError("Error creating renderable.", e)
        }

        renderable.isShadowCaster = false
        renderable.isShadowReceiver = false

        return renderable
    }
    /**
     * The loaded model serves only as a source for its material.
     */
    private fun onBaseMaterialLoaded(lineRenderable: ModelRenderable) {

        lineMaterial = lineRenderable.material
    }
    private fun decrementHeightTiles(ImgUrl: String?, view: View){
        // Lowers the count only while it is above 1, so a positive count never reaches zero; an
        // image height of 10 starts at 1.5, drops once to 0.5 and then stays there.
        if(heightTiles>1) heightTiles-=1
        // As with the increase, the anchors leave the scene but stay in the list for the rebuild.
        for(i in anchorNodes.indices){
            arFragment?.arSceneView?.scene?.removeChild(anchorNodes[i])
            anchorNodes[i].anchor?.detach()
            anchorNodes[i].parent = null
            anchorNodes[i].renderable=null
        }
        val sampler = Texture.Sampler.builder()
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR)
            .setWrapMode(Texture.Sampler.WrapMode.REPEAT)
            .build()

        Texture.builder()
            .setSource(this, Uri.parse(ImgUrl))
            .setSampler(sampler) // use the custom Sampler
            .build()
            .thenAccept { texture ->
                applyTextureAfterHeightSub(texture)
            }

    }
    /**
     * Same material, quad and swap steps as after a height increase.
     */
    private fun applyTextureAfterHeightSub(texture: Texture) {
        MaterialFactory.makeOpaqueWithTexture(this, texture).thenAccept { material: Material? ->
            val modelNode = Node()

            val renderable: ModelRenderable? = material?.let {
                buildQuadRenderable(anchorNodes, it)
            }

            quadNode?.parent = null
            quadNode = modelNode
            modelNode.setParent(arFragment!!.arSceneView.scene)
            modelNode.renderable = renderable
        }
    }
    private fun onArPlaneTapped(ImgUrl:String?, hitresult: HitResult, plane: Plane?, motionEvent: MotionEvent?) {

        // Each tap adds an anchor at the hit point as a direct child of the scene.
        val anchor = hitresult.createAnchor()
        val anchorNode = AnchorNode(anchor)
        anchorNode.setParent(arFragment!!.arSceneView.scene)
        anchorNodes.add(anchorNode)

        // From the second tap on, a line joins the new anchor to the previous one.
        if(anchorNodes.size>=2){
            connectLastTwoAnchors()
        }
        // Taps after the fourth still add anchors and segments, but no quad. The resize buttons lay
        // the quad again over the first four anchors.
        if(anchorNodes.size==4){
            // Uses the same repeating sampler as the resize paths, so the first quad tiles the
            // same way.
            val sampler = Texture.Sampler.builder()
                .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
                .setMinFilter(Texture.Sampler.MinFilter.LINEAR)
                .setWrapMode(Texture.Sampler.WrapMode.REPEAT)
                .build()

            Texture.builder()
                .setSource(this, Uri.parse(ImgUrl))
                .setSampler(sampler) // use the custom Sampler
                .build()
                .thenAccept { texture ->
                    applyTextureAfterAnchorsPlaced(texture)
                }

        }

    }
    private fun applyTextureAfterAnchorsPlaced(texture: Texture) {
        MaterialFactory.makeOpaqueWithTexture(this, texture).thenAccept { material: Material? ->
            val modelNode = Node()

            val renderable: ModelRenderable? = material?.let {
                buildQuadRenderable(anchorNodes, it)
            }

            quadNode?.parent = null
            quadNode = modelNode
            modelNode.setParent(arFragment!!.arSceneView.scene)
            modelNode.renderable = renderable
        }
    }
    /**
     * Mirrors incrementHeightTiles for the U direction: it raises the count, clears the anchors
     * from the scene and rebuilds the quad.
     */
    private fun incrementWidthTiles(ImgUrl: String?, view: View){
        widthTiles+=1
        for(i in anchorNodes.indices){
            arFragment?.arSceneView?.scene?.removeChild(anchorNodes[i])
            anchorNodes[i].anchor?.detach()
            anchorNodes[i].parent = null
            anchorNodes[i].renderable=null
        }
        val sampler = Texture.Sampler.builder()
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR)
            .setWrapMode(Texture.Sampler.WrapMode.REPEAT)
            .build()

        Texture.builder()
            .setSource(this, Uri.parse(ImgUrl))
            .setSampler(sampler) // use the custom Sampler
            .build()
            .thenAccept { texture ->
                applyTextureAfterWidthAdd(texture)
            }

    }
    private fun applyTextureAfterWidthAdd(texture: Texture) {
        MaterialFactory.makeOpaqueWithTexture(this, texture).thenAccept { material: Material? ->
            val modelNode = Node()

            val renderable: ModelRenderable? = material?.let {
                buildQuadRenderable(anchorNodes, it)
            }

            quadNode?.parent = null
            quadNode = modelNode
            modelNode.setParent(arFragment!!.arSceneView.scene)
            modelNode.renderable = renderable
        }
    }
    private fun decrementWidthTiles(ImgUrl: String?, view: View){
        // Same floor as for height: the count goes down only while it is above 1.
        if(widthTiles>1) widthTiles-=1
        for(i in anchorNodes.indices){
            arFragment?.arSceneView?.scene?.removeChild(anchorNodes[i])
            anchorNodes[i].anchor?.detach()
            anchorNodes[i].parent = null
            anchorNodes[i].renderable=null
        }
        val sampler = Texture.Sampler.builder()
            .setMagFilter(Texture.Sampler.MagFilter.LINEAR)
            .setMinFilter(Texture.Sampler.MinFilter.LINEAR)
            .setWrapMode(Texture.Sampler.WrapMode.REPEAT)
            .build()

        Texture.builder()
            .setSource(this, Uri.parse(ImgUrl))
            .setSampler(sampler) // use the custom Sampler
            .build()
            .thenAccept { texture ->
                applyTextureAfterWidthSub(texture)
            }

    }
    private fun applyTextureAfterWidthSub(texture: Texture) {
        MaterialFactory.makeOpaqueWithTexture(this, texture).thenAccept { material: Material? ->
            val modelNode = Node()

            val renderable: ModelRenderable? = material?.let {
                buildQuadRenderable(anchorNodes, it)
            }

            quadNode?.parent = null
            quadNode = modelNode
            modelNode.setParent(arFragment!!.arSceneView.scene)
            modelNode.renderable = renderable
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_surface_polygon)
        // Starts an asynchronous load; lineMaterial is set only once it completes.
        ModelRenderable.builder()
            .setSource(this, R.raw.material_holder)
            .build()
            .thenAccept { model -> onBaseMaterialLoaded(model) }
        arFragment = supportFragmentManager.findFragmentById(R.id.uxScenformeSurface) as ArFragment?

        // Get data from Intent
        val ImgUrl = intent.getStringExtra("ImgUrl")
        // A missing extra defaults to 0.
        imageWidth = intent.getIntExtra("width", 0)
        imageHeight = intent.getIntExtra("height", 0)

        // One tile per 20 units of image size, plus one; a width of 100 gives 6 tiles, and a
        // missing width gives 1.
        widthTiles=imageWidth/20f ;widthTiles +=1;   heightTiles=imageHeight/20f ; heightTiles +=1
        val wadd=findViewById<Button>(R.id.wadd)
        wadd.setOnClickListener { view ->
            incrementWidthTiles(ImgUrl,view)
        }
        val wminus=findViewById<Button>(R.id.wminus)
        wminus.setOnClickListener { view ->
            decrementWidthTiles(ImgUrl,view)
        }
        val hadd=findViewById<Button>(R.id.hadd)
        hadd.setOnClickListener { view ->
            incrementHeightTiles(ImgUrl,view)
        }
        val hminus=findViewById<Button>(R.id.hminus)
        hminus.setOnClickListener { view -> 
            decrementHeightTiles(ImgUrl,view)
        }

        // The image URI read above is passed on with each tap so that the fourth tap can load the
        // texture.
        arFragment!!.setOnTapArPlaneListener { hitresult: HitResult, plane: Plane?, motionEvent: MotionEvent? ->
            onArPlaneTapped(ImgUrl,hitresult,plane,motionEvent)
        }
    }
}
