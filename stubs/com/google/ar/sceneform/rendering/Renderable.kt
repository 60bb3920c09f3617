// Stand-in for Sceneform's rendering (a renderer, not to be had here): builders keep what they are
// given, and every future is already complete, or has failed where the input can't be read.
package com.google.ar.sceneform.rendering

import android.content.Context
import android.net.Uri
import com.google.ar.sceneform.math.Vector3
import java.util.concurrent.CompletableFuture

/**
 * This runs make at once and returns a future that is already done or failed. Sceneform's builders
 * finish asynchronously, so their callbacks run later.
 */
private fun <T> complete(make: () -> T): CompletableFuture<T> =
    try {
        CompletableFuture.completedFuture(make())
    } catch (e: Exception) {
        CompletableFuture.failedFuture(e)
    }

class Material(val texture: Texture? = null)

object MaterialFactory {
    @JvmStatic fun makeOpaqueWithTexture(context: Context, texture: Texture) = complete { Material(texture) }
}

open class Renderable(var material: Material? = null) {
    var isShadowCaster = true
    var isShadowReceiver = true
}

open class ModelRenderable(val definition: RenderableDefinition? = null, material: Material? = null) :
    Renderable(material) {

    class Builder {
        private var source: () -> ModelRenderable = { throw IllegalStateException("No source") }

        /** Reads the raw resource through the context's Resources. */
        fun setSource(context: Context, resourceId: Int) = apply {
            // The bytes are read but ignored, giving a model with no definition and a blank
            // material, whereas Sceneform parses the resource as a model.
            source = {
                context.resources.openRawResource(resourceId).use { it.readBytes() }
                ModelRenderable(material = Material())
            }
        }

        fun setSource(definition: RenderableDefinition) = apply {
            source = { ModelRenderable(definition, definition.submeshes.firstOrNull()?.material) }
        }

        fun build() = complete(source)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class Cylinder(val radius: Float, val height: Float, val center: Vector3, material: Material?) :
    ModelRenderable(material = material)

object ShapeFactory {
    @JvmStatic fun makeCylinder(radius: Float, height: Float, center: Vector3, material: Material?): ModelRenderable =
        Cylinder(radius, height, center, material)
}

class Texture(val source: Uri, val sampler: Sampler?) {
    class Sampler(val magFilter: MagFilter?, val minFilter: MinFilter?, val wrapMode: WrapMode?) {
        enum class MagFilter { LINEAR }
        enum class MinFilter { LINEAR }
        enum class WrapMode { REPEAT }

        class Builder {
            private var magFilter: MagFilter? = null
            private var minFilter: MinFilter? = null
            private var wrapMode: WrapMode? = null

            fun setMagFilter(filter: MagFilter) = apply { magFilter = filter }
            fun setMinFilter(filter: MinFilter) = apply { minFilter = filter }
            fun setWrapMode(mode: WrapMode) = apply { wrapMode = mode }
            fun build() = Sampler(magFilter, minFilter, wrapMode)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    class Builder {
        private var context: Context? = null
        private var source: Uri? = null
        private var sampler: Sampler? = null

        fun setSource(context: Context, source: Uri) = apply {
            this.context = context
            this.source = source
        }

        fun setSampler(sampler: Sampler) = apply { this.sampler = sampler }

        /** Reads the source through the context's ContentResolver; fails when it can't be opened. */
        fun build() = complete {
            // Any readable bytes make a texture here because nothing is decoded, whereas Sceneform
            // decodes the source as an image.
            val stream = context!!.contentResolver.openInputStream(source!!) ?: throw IllegalStateException("No image")
            stream.use { it.readBytes() }
            Texture(source!!, sampler)
        }
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class Vertex(val position: Vector3?, val normal: Vector3?, val uvCoordinate: UvCoordinate?) {
    class UvCoordinate(@JvmField val x: Float, @JvmField val y: Float)

    class Builder {
        private var position: Vector3? = null
        private var normal: Vector3? = null
        private var uvCoordinate: UvCoordinate? = null

        fun setPosition(position: Vector3) = apply { this.position = position }
        fun setNormal(normal: Vector3) = apply { this.normal = normal }
        fun setUvCoordinate(uvCoordinate: UvCoordinate) = apply { this.uvCoordinate = uvCoordinate }
        fun build() = Vertex(position, normal, uvCoordinate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class RenderableDefinition(val vertices: List<Vertex>, val submeshes: List<Submesh>) {
    class Submesh(val triangleIndices: List<Int>, val material: Material?) {
        class Builder {
            private var triangleIndices: List<Int> = emptyList()
            private var material: Material? = null

            fun setTriangleIndices(triangleIndices: List<Int>) = apply { this.triangleIndices = triangleIndices }
            fun setMaterial(material: Material) = apply { this.material = material }
            fun build() = Submesh(triangleIndices, material)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    class Builder {
        private var vertices: List<Vertex> = emptyList()
        private var submeshes: List<Submesh> = emptyList()

        fun setVertices(vertices: List<Vertex>) = apply { this.vertices = vertices }
        fun setSubmeshes(submeshes: List<Submesh>) = apply { this.submeshes = submeshes }
        fun build() = RenderableDefinition(vertices, submeshes)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
