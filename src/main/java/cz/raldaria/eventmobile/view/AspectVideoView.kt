package cz.raldaria.eventmobile.view

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * Shrinks one measured dimension so the view keeps the mVideoWidth:mVideoHeight ratio. The video
 * sizes must be set before measuring.
 */
class AspectVideoView(context: Context, attrs: AttributeSet) : VideoView(context, attrs) {
    var mVideoWidth: Int = 0
    var mVideoHeight: Int = 0


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(mVideoWidth, widthMeasureSpec)
        var height = getDefaultSize(mVideoHeight, heightMeasureSpec)
        // Until both video sizes are positive, the default sizes are used unchanged.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Compares the ratios by cross-multiplying. Example: a 1920x1080 video in 1080x1920
            // gives 1920*1920 > 1080*1080, so height = 1080*1080/1920 = 607.
            if (mVideoWidth * height > width * mVideoHeight) {
                //Only possible if video is wider. -> Height child size to screen width
                height = width * mVideoHeight / mVideoWidth
            } else if (mVideoWidth * height < width * mVideoHeight) {
                //Only possible if video is taller. -> Width child size to screen height
                width = height * mVideoWidth / mVideoHeight
            }
        }
        setMeasuredDimension(width, height)
    }
}
