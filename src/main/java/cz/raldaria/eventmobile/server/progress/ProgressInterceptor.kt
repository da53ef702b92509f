/*
 * An OkHttp interceptor that wraps each response body so that every read from it reports the share
 * already read to one listener. The wrapper is built once per body, on the first use of source(),
 * and keeps its own byte count.
 */
package cz.raldaria.eventmobile.server.progress

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Reports the progress of reading each response body to the listener. Without a listener, or
 * without a known length, the response passes unchanged.
 */
class ProgressInterceptor(private val listener: OnAttachmentDownloadListener?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        // A length of -1 means unknown, and zero would divide by zero below.
        if (listener == null || body.contentLength() <= 0) return response
        return response.newBuilder().body(ProgressBody(body, listener)).build()
    }

    private class ProgressBody(
        private val body: ResponseBody,
        private val listener: OnAttachmentDownloadListener
    ) : ResponseBody() {

        private val source: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                var read = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val count = super.read(sink, byteCount)
                    if (count != -1L) read += count
                    // Computed in Long before toInt, so 512 of 2048 bytes gives 25; the
                    // end-of-stream read, which returns -1, reports the final value again.
                    listener.onAttachmentDownloadUpdate((read * 100 / body.contentLength()).toInt())
                    return count
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
