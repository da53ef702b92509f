/*
 * Base activity that inflates the layout passed to its constructor, then calls the
 * initializeLayouts hook so subclasses can look up views. It also finishes itself whenever
 * Session.mFinishPublisher emits true. That subscription is bound to the activity lifecycle and
 * observed on the main thread. A default Realm instance is opened lazily and closed in onDestroy.
 */
package cz.raldaria.eventmobile.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import cz.raldaria.eventmobile.preferences.Session

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

@SuppressLint("Registered")
open class RealmActivity(
        @param:LayoutRes val layoutResId: Int
) : RxAppCompatActivity() {
    /**
     * Opened on first access; onDestroy reads it, so an instance is created there at the latest
     * and then closed.
     */
    val realm by lazy { Realm.getDefaultInstance() }
    var mToolbar: Toolbar? = null// toolbar is a part of activity
    var mCoordinationLayout: CoordinatorLayout? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            setContentView(layoutResId)
        } catch (e: Exception) {
            Log.e("REALM-ACTIVITY", "error inflating content view", e)
            finish()
        }

        // Runs after setContentView so that findViewById calls in overrides can find the inflated
        // views.
        initializeLayouts() // call wherever needed as layouts ready

        // subscriptions for logging out and ending the activity
        Session.mFinishPublisher
                .bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { shouldFinish -> if (shouldFinish) finish() }
    }

    override fun onDestroy() {
        // Closed before super.onDestroy so the Realm is released while the activity still exists.
        realm.close()
        super.onDestroy()
    }

    open fun initializeLayouts() {

    }
}
