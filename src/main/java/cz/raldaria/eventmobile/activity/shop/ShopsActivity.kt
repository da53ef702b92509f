/*
 * Lists Realm shops in a RecyclerView, with a search box and a menu toggle between distance and
 * name order. onCreate restores the saved query, runs the initializeData hook for subclasses,
 * builds ShopsAdapter from getShops and subscribes to mSearchViewPublisher. Text typed in the
 * SearchView is debounced, stored in mSearchQuery and pushed into the publisher. Each pushed value
 * strips diacritics, re-runs getShops with the current mSortType, replaces the adapter data and
 * switches the adapter between its Empty and Item states. The query is written to the instance
 * state so it survives recreation.
 */
package cz.raldaria.eventmobile.activity.shop

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding3.widget.queryTextChangeEvents
import com.jakewharton.rxbinding3.widget.SearchViewQueryTextEvent

import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.adapter.FastScrollStatedRecyclerAdapter
import cz.raldaria.eventmobile.adapter.shop.ShopsAdapter
import cz.raldaria.eventmobile.adapter.voucher.bindOutOnMain
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.SortType
import cz.raldaria.eventmobile.model.realm.Shop

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import io.realm.Case
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_shops.*

import java.text.Normalizer
import java.util.concurrent.TimeUnit

open class ShopsActivity : DrawerActivity(R.layout.activity_shops) {

    enum class Extras {
        VoucherId, ProviderId, SearchQuery
    }

    /**
     * Carries raw query text from the menu's SearchView to the list-reload subscription set up in
     * onCreate.
     */
    val mSearchViewPublisher: PublishSubject<String> = PublishSubject.create()
    var mAdapter: ShopsAdapter? = null

    /**
     * Stays null until a search is typed or restored; when it is non-null, onCreateOptionsMenu
     * reopens the search view with this text.
     */
    var mSearchQuery: String? = null
    /**
     * Starts at DISTANCE; onOptionsItemSelected flips it and every later getShops call uses it.
     */
    var mSortType = SortType.DISTANCE

    /**
     * An empty query returns every shop; otherwise a shop matches if its searchCache (provider,
     * name, city, street and zip without diacritics) contains it, in any case.
     */
    open fun getShops(query: String, sort: SortType): RealmResults<Shop> =
            realm.where(Shop::class.java).let { r ->
                if (query.isNotEmpty()) {
                    r.contains("searchCache", query, Case.INSENSITIVE)
                } else {
                    r
                }
            }.findAll().let { if (sort == SortType.ALPHABETICALLY) it.sort("name") else it.sort("distance", Sort.ASCENDING) }

    /**
     * Runs in onCreate before any query is made; a subclass that calls finish here stops the list
     * from being built.
     */
    open fun initializeData(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSearchQuery = savedInstanceState?.getString(Extras.SearchQuery.name)
        mSearchViewPublisher.onNext(mSearchQuery ?: "")

        initializeData(savedInstanceState)
        // A subclass that found nothing to list has shown its message and finishes.
        if (isFinishing) return

        // Strip diacritics so the search matches accent-insensitively
        val normalizedQuery = Normalizer.normalize(mSearchQuery ?: "", Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        // Builds the initial list from the restored query, or from all shops when no query was
        // saved.
        val results: RealmResults<Shop> = getShops(normalizedQuery, mSortType)

        // A tapped row passes its shop id to ShopDetailActivity.
        mAdapter = ShopsAdapter(results, this, { shopId: Int ->
            startActivity(ShopDetailActivity.startingIntent(this@ShopsActivity,
                    shopId))
        })

        mShopsRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mShopsRecyclerView.layoutManager = layoutManager
        mShopsRecyclerView.adapter = mAdapter

        // Each new query string gets the same diacritic stripping as in onCreate, so "Café" and
        // "cafe" both search for "cafe".
        mSearchViewPublisher
                .bindOutOnMain(this)
                .subscribe({ query ->
                    mAdapter?.let { adapter ->
                        val queryNormalized = Normalizer.normalize(query ?: "", Normalizer.Form.NFD)
                                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                        val shops: RealmResults<Shop> = getShops(queryNormalized, mSortType)
                        adapter.updateData(shops)
                        // An empty result set switches the adapter to its Empty state instead of
                        // showing a blank list.
                        when {
                            shops.isEmpty() -> adapter.state = FastScrollStatedRecyclerAdapter.State.Empty
                            else -> adapter.state = FastScrollStatedRecyclerAdapter.State.Item
                        }
                    }
                })
    }

    @SuppressLint("CheckResult")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_shops, menu)

        // A restored query expands the search view and puts the text back; passing false means the
        // query is not submitted.
        val searchView = (menu.findItem(R.id.event_search_button).actionView as SearchView).apply {
            if (mSearchQuery != null) {
                isIconified = false
                setQuery(mSearchQuery, false)
            }
        }

        // Debouncing by 300 ms sends a value only after typing pauses, so typing "pizz" quickly
        // gives one reload, not four.
        searchView.queryTextChangeEvents()
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { e: SearchViewQueryTextEvent ->
                    val query = e.queryText.toString()
                    mSearchQuery = query
                    mSearchViewPublisher.onNext(query)
                }

        // Returning false lets the SearchView carry out its normal close.
        searchView.setOnCloseListener {
            false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                R.id.action_filter -> {
                    // The toggle goes DISTANCE to ALPHABETICALLY and back, with any other value
                    // falling back to DISTANCE.
                    mSortType = when (mSortType) {
                        SortType.DISTANCE -> SortType.ALPHABETICALLY
                        else -> SortType.DISTANCE
                    }
                    // The menu icon changes to show the sort order now in use.
                    item.setIcon(mSortType.iconRes)
                    // Reloads right away with the current query, normalized the same way as in the
                    // search subscription, so the new order shows without typing.
                    mAdapter?.updateData(getShops(Normalizer.normalize(mSearchQuery
                            ?: "", Normalizer.Form.NFD)
                            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), ""), mSortType))
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the SearchQuery key that onCreate reads back; it is null if nothing was ever
        // searched.
        outState.putString(Extras.SearchQuery.name, mSearchQuery)
    }
}
