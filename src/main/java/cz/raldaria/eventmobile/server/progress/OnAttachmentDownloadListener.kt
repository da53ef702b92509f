/*
 * Called by ProgressInterceptor on whichever thread reads the response body.
 */
package cz.raldaria.eventmobile.server.progress

/**
 * Hears how much of a downloaded body has been read, in percent.
 */
interface OnAttachmentDownloadListener {
    fun onAttachmentDownloadUpdate(percent: Int)
}
