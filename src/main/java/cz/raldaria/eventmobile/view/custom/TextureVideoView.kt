/*
 * A TextureView that owns one MediaPlayer and renders to the view's surface. setDataSource
 * prepares in the background. play then starts at once or, through playWhenReady, as soon as
 * preparation ends. The surface is attached when the texture appears, and the player is released
 * when it is destroyed.
 */
package cz.raldaria.eventmobile.view.custom

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Plays a video on a TextureView, scaled as its scale type says.
 */
class TextureVideoView(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs),
    TextureView.SurfaceTextureListener {

    enum class ScaleType { CENTER_CROP, FIT_CENTER }

    private val player = MediaPlayer()
    private var scaleType = ScaleType.FIT_CENTER
    private var playWhenReady = false
    private var prepared = false

    init {
        surfaceTextureListener = this
        player.setOnVideoSizeChangedListener { _, width, height -> scaleVideo(width, height) }
        player.setOnPreparedListener {
            prepared = true
            if (playWhenReady) it.start()
        }
    }

    fun setScaleType(type: ScaleType) {
        scaleType = type
    }

    fun setDataSource(descriptor: AssetFileDescriptor) {
        // reset returns the player to the idle state that setDataSource requires; MediaPlayer
        // leaves the descriptor to its caller, so it is closed once it has been set.
        player.reset()
        prepared = false
        player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
        descriptor.close()
        player.prepareAsync()
    }

    fun setLooping(looping: Boolean) {
        player.isLooping = looping
    }

    fun play() {
        playWhenReady = true
        if (prepared) player.start()
    }

    /**
     * TextureView stretches the frame to fill the view, so the transform scales it back. For a
     * 1080x1920 view and a 1920x1080 video, FIT_CENTER gives x 1 and y 0.32, leaving bands above
     * and below; CENTER_CROP gives x 3.16 and y 1, cropping the sides.
     */
    private fun scaleVideo(videoWidth: Int, videoHeight: Int) {
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return
        val sx = width.toFloat() / videoWidth
        val sy = height.toFloat() / videoHeight
        val scale = if (scaleType == ScaleType.CENTER_CROP) maxOf(sx, sy) else minOf(sx, sy)
        setTransform(Matrix().apply {
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        player.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        scaleVideo(player.videoWidth, player.videoHeight)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        player.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
