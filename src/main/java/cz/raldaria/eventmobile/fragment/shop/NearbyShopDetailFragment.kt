/*
 * Shows one shop's details in a bottom sheet, using a Shop loaded from realm by the id that
 * onCreate reads from saved state or the fragment arguments. initializeViews fills in the name,
 * address, optional distance and travel times, the opening hours in week order, and a horizontal
 * list of vouchers valid right now. initializeViews relies on mShopId already being set, so
 * onCreate must run first. The travel-time subscription and the adapter's disposables are kept
 * until onDestroy releases them. Header clicks are pushed to headerClickPublisher, and
 * changeHeaderColor switches the header between two color sets.
 */
package cz.raldaria.eventmobile.fragment.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.raldaria.eventmobile.activity.shop.NearbyShopsActivity
import cz.raldaria.eventmobile.activity.voucher.VoucherDetailActivity
import cz.raldaria.eventmobile.adapter.voucher.SimilarVouchersAdapter
import cz.raldaria.eventmobile.adapter.voucher.getDisplayHeight
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.address
import cz.raldaria.eventmobile.common.distance
import cz.raldaria.eventmobile.common.enum_.Day
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.repository.VoucherRepository
import cz.raldaria.eventmobile.view.custom.GoogleDistancesView

import io.reactivex.disposables.Disposable
import io.realm.kotlin.where

import java.util.Date

import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class NearbyShopDetailFragment : BottomSheetFragment() {

    override val layoutResId = R.layout.fragment_nearby_shop_detail

    var mAdapter: SimilarVouchersAdapter? = null
    /**
     * Restored from saved state when that holds a non-zero value, otherwise taken from the
     * arguments; a saved 0 counts as absent.
     */
    var mShopId: Int? = null
    var mShop: Shop? = null
    /**
     * Set only when loadTimes returns a non-null Disposable, so it stays null for shops without a
     * position.
     */
    var timesSubscription: Disposable? = null

    private val mDefaultBackgroundColor = R.color.contentBackground
    private val mDefaultTextColor = R.color.colorPrimary
    private val mDefaultAddressColor = R.color.textNormal

    /**
     * The constant's name is the Bundle key for both the arguments and the saved instance state.
     */
    enum class Arguments {
        ShopId
    }

    override fun initializeViews() {
        with(mRootView!!) {
            // findFirst gives null when no shop has this id, and the non-null assertion on the
            // next line then throws.
            mShop = realm.where<Shop>()
                    .equalTo("id", mShopId!!)
                    .findFirst()
            val shop = mShop!!

            findViewById<TextView>(R.id.mNearbyShopName).text = shop.name
            findViewById<TextView>(R.id.mNearbyShopAddress).text = address(shop.street.orEmpty(), shop.city.orEmpty(), shop.zip)
            // The distance view is hidden whenever the shop carries no distance, so an old value
            // never stays visible.
            if (shop.distance != null) {
                findViewById<TextView>(R.id.mNearbyShopDistance).apply {
                    visibility = View.VISIBLE
                    text = distance(shop.distance!!)
                }
            } else {
                findViewById<TextView>(R.id.mNearbyShopDistance).visibility = View.GONE
            }

            // Travel times are requested only for shops with a position.
            shop.position?.let {
                val disposable = findViewById<GoogleDistancesView>(R.id.mNearbyShopDistanceTimes)
                        .loadTimes(it)

                if (disposable != null) {
                    timesSubscription = disposable
                }
            }

            findViewById<LinearLayout>(R.id.mNearbyShopHeader).setOnClickListener {
                headerClickPublisher.onNext(true)
            }

            // Makes the wrapper taller than the display; for example, a display height of 1920
            // gives a layout height of 2040 pixels. Nothing changes when there is no activity.
            activity?.applicationContext?.getDisplayHeight()?.let {
                val height = it
                findViewById<LinearLayout>(R.id.nearbyShopDetailWrapper).also {
                    val layoutParams = it.layoutParams
                    layoutParams.height = height + 120
                    it.layoutParams = layoutParams
                }
            }

            // openingHours must not be null here. An empty list hides the whole opening-hours
            // block instead of showing an empty one.
            if (shop.openingHours!!.isEmpty()) {
                findViewById<LinearLayout>(R.id.mNearbyShopOpeningHoursWrapper).visibility = View.GONE
            } else {
                // Sorting by the day's position in the week shows the rows in week order, whatever
                // order they are stored in.
                for (openingHour in shop.openingHours!!.sortedBy { Day.from(it.day).positionInWeek }) {
                    val view = LayoutInflater.from(activity).inflate(R.layout.item_opening_hour, null)

                    // Every opening hour must belong to a known day
                    val day = Day.values().first { it.code.toLowerCase() == openingHour.day.toLowerCase() }
                    // The short day label is left empty when the fragment has no activity context.
                    view.findViewById<TextView>(R.id.openingHourDay).text = activity?.applicationContext?.let { day.getShortText(it) }.orEmpty()

                    // A day closed all day shows only the closed title in the first time slot.
                    if (openingHour.isClosedForAllDay()) {
                        view.findViewById<TextView>(R.id.openingHourSecondTime).visibility = View.GONE
                        view.findViewById<TextView>(R.id.openingHourFirstTime).text = getString(R.string.title_shop_closed)
                    } else {
                        // With a break, the day splits into two ranges; for example, open 08:00,
                        // break 12:00 to 13:00 and close 17:00 show as "08:00 - 12:00" and "13:00
                        // - 17:00". Printing with HH:mm drops any seconds.
                        if (openingHour.breakFrom != null && openingHour.breakTo != null) {
                            val from = LocalTime.parse(openingHour.openFrom)
                            val to = LocalTime.parse(openingHour.openTo)
                            val breakFrom = LocalTime.parse(openingHour.breakFrom)
                            val breakTo = LocalTime.parse(openingHour.breakTo)

                            view.findViewById<TextView>(R.id.openingHourFirstTime).text =
                                    DateTimeFormat.forPattern("HH:mm").print(from) + " - " +
                                            DateTimeFormat.forPattern("HH:mm").print(breakFrom)
                            view.findViewById<TextView>(R.id.openingHourSecondTime).text =
                                    DateTimeFormat.forPattern("HH:mm").print(breakTo) + " - " +
                                            DateTimeFormat.forPattern("HH:mm").print(to)
                        } else {
                            // Without both break times, one range from opening to closing is shown
                            // and the second slot is hidden.
                            view.findViewById<TextView>(R.id.openingHourSecondTime).visibility = View.GONE
                            val from = LocalTime.parse(openingHour.openFrom)
                            val to = LocalTime.parse(openingHour.openTo)
                            view.findViewById<TextView>(R.id.openingHourFirstTime).text =
                                    DateTimeFormat.forPattern("HH:mm").print(from) + " - " +
                                            DateTimeFormat.forPattern("HH:mm").print(to)
                        }
                    }

                    // Rows are appended in the sorted order.
                    findViewById<LinearLayout>(R.id.mNearbyShopOpeningHours).addView(view)
                }
            }

            val now = Date()
            // Validity is checked against a single moment captured once, so the list does not
            // change while the sheet stays open.
            val vouchers = VoucherRepository.findByShop(realm, shop.id).filter { it.isValidInDate(now) }.toCollection(ArrayList())
            // The cast throws if the host activity is not NearbyShopsActivity.
            val activity = activity as NearbyShopsActivity
            // A voucher click opens its detail screen, but only while the fragment is still
            // attached to an activity.
            mAdapter = SimilarVouchersAdapter(activity, vouchers) { voucherId ->
                this@NearbyShopDetailFragment.activity?.let {
                    startActivity(VoucherDetailActivity.startingIntent(it, voucherId))
                }
            }

            // Set LayoutManager and Adapter for RecyclerView
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.mNearbyShopVouchersRecyclerView).apply {
                this.layoutManager = layoutManager
                this.adapter = mAdapter
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns its default of 0 when the key is missing, so a missing or zero saved id
        // falls back to the arguments.
        mShopId = if (savedInstanceState != null && savedInstanceState.getInt(Arguments.ShopId.name, 0) != 0)
            savedInstanceState.getInt(Arguments.ShopId.name)
        else
            arguments?.getInt(Arguments.ShopId.name)
    }

    override fun onDestroy() {
        // Both kinds of subscription are disposed here before the superclass call, and each is
        // skipped if it is already disposed.
        if (mAdapter != null && mAdapter?.mDisposables?.isDisposed != true) {
            mAdapter?.mDisposables?.dispose()
        }
        if (timesSubscription != null && timesSubscription?.isDisposed != true) {
            timesSubscription?.dispose()
        }
        super.onDestroy()
    }

    /**
     * true restores the default header colors; false applies BACKGROUND_COLOR and TEXT_COLOR, with
     * the same text color for both name and address.
     */
    override fun changeHeaderColor(changeColors: Boolean) = if (changeColors) {
        mRootView!!.findViewById<LinearLayout>(R.id.mNearbyShopColoredHeader)
                .setBackgroundResource(mDefaultBackgroundColor)
        mRootView!!.findViewById<TextView>(R.id.mNearbyShopName)
                .setTextColor(resources.getColor(mDefaultTextColor))
        mRootView!!.findViewById<TextView>(R.id.mNearbyShopAddress)
                .setTextColor(resources.getColor(mDefaultAddressColor))
    } else {
        mRootView!!.findViewById<LinearLayout>(R.id.mNearbyShopColoredHeader)
                .setBackgroundResource(BACKGROUND_COLOR)
        mRootView!!.findViewById<TextView>(R.id.mNearbyShopName)
                .setTextColor(resources.getColor(TEXT_COLOR))
        mRootView!!.findViewById<TextView>(R.id.mNearbyShopAddress)
                .setTextColor(resources.getColor(TEXT_COLOR))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Throws if mShopId was never set.
        outState.putInt(Arguments.ShopId.name, mShopId!!)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Applies the same non-zero rule as onCreate, so the restored id replaces the value from
        // the arguments.
        if (savedInstanceState != null && savedInstanceState.getInt(Arguments.ShopId.name, 0) != 0)
            mShopId = savedInstanceState.getInt(Arguments.ShopId.name)
    }

    /**
     * Only delegates to the superclass; subscriptions are kept until onDestroy.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
