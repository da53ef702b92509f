/*
 * Base for bottom-sheet fragments: it inflates the subclass layout into mRootView, calls
 * initializeViews once that view exists, and closes a lazily opened Realm when the fragment is
 * destroyed.
 */
package cz.raldaria.eventmobile.fragment.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxFragment

import cz.raldaria.eventmobile.apetitpiknik.R

import io.reactivex.subjects.PublishSubject
import io.realm.Realm

abstract class BottomSheetFragment : RxFragment() {
    var mRootView: View? = null
    val headerClickPublisher = PublishSubject.create<Boolean>()

    /**
     * Opened on first access, so onDestroy opens it if nothing used it earlier.
     */
    val realm: Realm by lazy { Realm.getDefaultInstance() }

    val BACKGROUND_COLOR = R.color.nearbyShopsDefaultTitleBG
    val TEXT_COLOR = R.color.white

    abstract val layoutResId: Int
    abstract fun initializeViews()
    abstract fun changeHeaderColor(inverse: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(layoutResId, container, false)
        // Must follow the inflate, since subclasses find their views through mRootView.
        initializeViews()
        return mRootView
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }
}
