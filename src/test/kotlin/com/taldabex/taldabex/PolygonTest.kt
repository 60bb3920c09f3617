/*
 * Drives the polygon activity under Robolectric. Each test opens it with an image URI and width
 * and height extras, taps corners on the AR scene view and reads back what appears in the scene
 * graph. A tap at pixel (x, y) lands on the floor at (x/1000, 0, y/1000) metres, so the helpers
 * can check by position the anchors, the cylinder segments between them and the textured quad.
 * Tiling is checked through the quad's UV coordinates, whose largest values are the tile counts
 * across and down.
 */
package com.taldabex.taldabex

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Cylinder
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.ux.ArFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolygonTest {
    /**
     * Gives each test a new directory for image files, which is removed when the test ends.
     */
    @get:Rule val folder = TemporaryFolder()

    /** Corners tapped in order around the outline, in view pixels. */
    private val corners = listOf(100f to 400f, 100f to 100f, 300f to 100f, 300f to 400f)

    /** A small image that the test writes. */
    private val image by lazy { Uri.fromFile(folder.newFile("tile.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }).toString() }

    /**
     * Runs the activity through create, start and resume with the extras polygon reads. The
     * default argument reads image, so the file is first written here.
     */
    private fun open(imgUrl: String = image): polygon {
        val intent = Intent(RuntimeEnvironment.getApplication(), polygon::class.java)
            .putExtra("ImgUrl", imgUrl).putExtra("width", 100).putExtra("height", 60)
        return Robolectric.buildActivity(polygon::class.java, intent).setup().get()
    }

    private fun fragment(activity: polygon) =
        activity.supportFragmentManager.findFragmentById(R.id.uxScenformeSurface) as ArFragment

    private fun scene(activity: polygon) = fragment(activity).arSceneView.scene

    /**
     * Each corner is sent as a down and an up at one instant, which the fragment takes as one tap.
     * Using corners + corners lets count go past four, so a fifth tap lands on the first corner,
     * (100, 400), again.
     */
    private fun tap(activity: polygon, count: Int) {
        val view = fragment(activity).arSceneView
        for ((x, y) in (corners + corners).take(count)) {
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        }
    }

    private fun anchors(activity: polygon) = scene(activity).children.filterIsInstance<AnchorNode>()

    /**
     * Cylinders are ModelRenderables too but carry no definition, so mapNotNull keeps only the
     * laid quad.
     */
    private fun quads(activity: polygon) =
        scene(activity).children.mapNotNull { (it.renderable as? ModelRenderable)?.definition }

    private fun segments(anchor: Node) = anchor.children.filter { it.renderable is Cylinder }

    private fun assertNear(expected: Vector3, actual: Vector3) {
        assertEquals(expected.x, actual.x, 1e-4f)
        assertEquals(expected.y, actual.y, 1e-4f)
        assertEquals(expected.z, actual.z, 1e-4f)
    }

    /**
     * Vertices follow tap order. Vertex 0, the corner at (100, 400), carries the full counts
     * (across, down), and vertex 2, at (300, 100), carries (0, 0).
     */
    private fun assertTiles(across: Float, down: Float, activity: polygon) {
        val uvs = quads(activity).single().vertices.map { it.uvCoordinate!!.x to it.uvCoordinate!!.y }
        assertEquals(listOf(across to down, across to 0f, 0f to 0f, 0f to down), uvs)
    }

    @Test
    fun opensWithArViewAndButtons() {
        val activity = open()
        assertNotNull(fragment(activity).arSceneView.parent)
        for (id in listOf(R.id.wadd, R.id.wminus, R.id.hadd, R.id.hminus)) {
            assertTrue(activity.findViewById<Button>(id)!!.hasOnClickListeners())
        }
    }

    @Test
    fun tapsMarkCornersJoinedBySegments() {
        val activity = open()
        tap(activity, 3)
        val anchors = anchors(activity)
        assertEquals(3, anchors.size)
        assertNear(Vector3(0.1f, 0f, 0.4f), anchors[0].worldPosition)
        for (i in 0..1) {
            val segment = segments(anchors[i]).single()
            // The first segment runs from (0.1, 0, 0.4) to (0.1, 0, 0.1), so its cylinder must be
            // 0.3 tall.
            val length = Vector3.subtract(anchors[i + 1].worldPosition, anchors[i].worldPosition).length()
            assertEquals(length, (segment.renderable as Cylinder).height, 1e-4f)
            assertNotNull(segment.renderable!!.material)
            // The far end of the cylinder, turned from the earlier anchor, lies on the later one.
            val farEnd = segment.worldRotation.rotateVector(Vector3(0f, length, 0f))
            assertNear(Vector3.subtract(anchors[i + 1].worldPosition, anchors[i].worldPosition), farEnd)
        }
        // The third anchor has nothing to join yet, and three corners lay no quad.
        assertTrue(segments(anchors[2]).isEmpty())
        assertTrue(quads(activity).isEmpty())
    }

    @Test
    fun fourthTapLaysTheImageAsATiledQuad() {
        val activity = open()
        tap(activity, 4)
        val quad = quads(activity).single()
        val corners = anchors(activity).map { it.worldPosition }
        quad.vertices.forEachIndexed { i, vertex -> assertNear(corners[i], vertex.position!!) }
        // The test expects 6 tiles across and 4 down for width 100, height 60 and this outline.
        assertTiles(6f, 4f, activity)
        // Two triangles, (0, 1, 2) and (0, 2, 3), split the quad along the diagonal from the first
        // tapped corner to the third.
        assertEquals(listOf(0, 1, 2, 0, 2, 3), quad.submeshes.single().triangleIndices)
        val texture = quad.submeshes.single().material!!.texture!!
        assertEquals(activity.intent.getStringExtra("ImgUrl"), texture.source.toString())
        // REPEAT makes UVs above 1 wrap around, so the image repeats once per unit of UV.
        assertEquals(Texture.Sampler.WrapMode.REPEAT, texture.sampler!!.wrapMode)
    }

    /** After the quad, [add] takes the anchors off the scene and lays the quad again with one tile more; [minus] with one less. */
    private fun assertResizes(add: Int, minus: Int, across: Float, down: Float) {
        val activity = open()
        tap(activity, 4)
        val placed = anchors(activity)
        activity.findViewById<Button>(add)!!.performClick()
        assertTrue(anchors(activity).isEmpty())
        // Old anchors must be detached as well as unparented, so nothing of the outline stays in
        // the scene.
        assertTrue(placed.all { it.anchor!!.isDetached && it.parent == null })
        assertTiles(across, down, activity)
        activity.findViewById<Button>(minus)!!.performClick()
        assertTiles(6f, 4f, activity)
    }

    @Test
    fun widthButtonsRelayTheQuadWithOneTileMoreOrLessAcross() = assertResizes(R.id.wadd, R.id.wminus, 7f, 4f)

    @Test
    fun heightButtonsRelayTheQuadWithOneTileMoreOrLessDown() = assertResizes(R.id.hadd, R.id.hminus, 6f, 5f)

    @Test
    fun harmlessMistakesLayNoQuad() {
        val early = open()
        early.findViewById<Button>(R.id.wadd)!!.performClick()
        assertTrue(quads(early).isEmpty())

        // The file was never written, so building the texture fails: the four anchors stay but no
        // quad is laid.
        val unreadable = open(Uri.fromFile(folder.root.resolve("missing.png")).toString())
        tap(unreadable, 4)
        assertEquals(4, anchors(unreadable).size)
        assertTrue(quads(unreadable).isEmpty())

        val fifth = open()
        tap(fifth, 5)
        val anchors = anchors(fifth)
        assertEquals(5, anchors.size)
        // Five anchors give four segments, since each anchor but the last joins the next one.
        assertEquals(4, anchors.sumOf { segments(it).size })
        assertEquals(1, quads(fifth).size)
        fifth.findViewById<Button>(R.id.hadd)!!.performClick()
        // A later click still relays the one quad, going from 4 tiles down to 5.
        assertTiles(6f, 5f, fifth)
    }
}
