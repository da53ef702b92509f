/*
 * Lets page JavaScript open the voucher detail screen by posting a voucher id, either as a string
 * or as an integer, which is passed to VoucherDetailActivity's starting intent.
 */
package cz.raldaria.eventmobile.activity.web.jsinterface

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity

class VoucherDetailInterface(val context: Context) {

    @JavascriptInterface
    fun postMessage(message:String) {
        Log.e("few","message: "+message)
        // A message that is not a decimal integer, such as "12a", makes toInt throw before any
        // activity starts, while "12" opens voucher 12.
        context.startActivity(VoucherDetailActivity.startingIntent(context,message.toInt()))
    }

    @JavascriptInterface
    fun postMessage(message: Int) {
        Log.e("few","message: "+message)
        context.startActivity(VoucherDetailActivity.startingIntent(context,message))
    }

}
