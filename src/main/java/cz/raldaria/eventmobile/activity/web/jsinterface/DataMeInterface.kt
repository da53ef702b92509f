/*
 * Gives page JavaScript a no-argument postMessage that runs the onTriggered callback supplied by
 * the host.
 */
package cz.raldaria.eventmobile.activity.web.jsinterface

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface

class DataMeInterface(val onTriggered: () -> Unit) {

    @SuppressLint("CheckResult")
    @JavascriptInterface
    fun postMessage() {
        onTriggered()
    }

}
