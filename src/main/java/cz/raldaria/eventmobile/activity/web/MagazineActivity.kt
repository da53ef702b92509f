/*
 * Chooses the WebView cache mode from connectivity: load fresh pages when online, and only cached
 * pages when offline.
 */
package cz.raldaria.eventmobile.activity.web

import android.webkit.WebSettings

import cz.raldaria.eventmobile.adapter.voucher.isConnected

class MagazineActivity : WebViewActivity() {

    override
    fun resolveCacheMode(): Int =
        if (this.isConnected()) {
            WebSettings.LOAD_NO_CACHE
        } else {
            WebSettings.LOAD_CACHE_ONLY
        }

}
