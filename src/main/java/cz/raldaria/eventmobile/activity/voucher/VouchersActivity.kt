/*
 * Shows vouchers from the Realm database with category tabs, a debounced search box and a filter
 * menu. FilterContainer holds the flag filters, the sort order and the countries. It is read from
 * the launching intent or from saved state in onCreate, sent to VouchersFilterActivity, read back
 * in onActivityResult under request code 111, and written out in onSaveInstanceState.
 * refreshVouchers compares the filter with a default whose country comes from the determined
 * location, picks the empty-list message and passes items from getVoucherItems to the VouchersList
 * view. getVoucherItems runs one repository query per search word and merges the results by
 * occurrence count.
 */
package cz.raldaria.eventmobile.activity.voucher

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding3.widget.queryTextChangeEvents
import cz.raldaria.eventmobile.activity.DrawerActivity
import cz.raldaria.eventmobile.adapter.voucher.*
import cz.raldaria.eventmobile.adapter.voucher.VoucherItemsAdapter
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.ShopType
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.model.realm.VoucherCategory
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherRepository
import cz.raldaria.eventmobile.model.repository.VoucherUseRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.view.voucher.VouchersList
import io.reactivex.Observable
import io.realm.RealmResults
import java.text.Normalizer
import java.util.Date
import java.util.concurrent.TimeUnit
import unnamed.VoucherStateChangeConsumer

class VouchersActivity : DrawerActivity(R.layout.activity_vouchers) {
    companion object

    /**
     * Gates the search subscriber: the first emission after each setUpSearchViewChanges/onResume
     * pass only stores the query, and later emissions also refresh the list.
     */
    private var firstSearchProc = false

    /**
     * Category id put into every QueryData; 0 is the id given to the "all" tab.
     */
    var currentCategory = 0
    /**
     * Maps a tab position (list index) to its category id, filled in the order tabs are created.
     */
    val categoryTabs = ArrayList<Int>()
    private var searchView: SearchView? = null
    /**
     * Last debounced query text; it survives recreation through onSaveInstanceState and is put
     * back into the SearchView in onCreateOptionsMenu.
     */
    private var searchQuery: String? = null

    /**
     * Filtering
     */
    class FilterContainer {
        /**
         * Names used as keys for both Bundle and Intent extras, so toBundle/fromData(Bundle) and
         * toIntent/fromData(Intent) stay symmetric.
         */
        enum class Extras {
            Favorites,
            Visited,
            Used,
            Gift,
            Order,
            Country
        }
        /**
         * Stored as its ordinal, so reordering the constants changes how saved or passed values
         * are read.
         */
        enum class Order {
            DISTANCE,
            ALPHABETICALLY
        }
        /**
         * Also stored by ordinal in an integer list; the names are compared with the determined
         * location code in setExclusiveCountry.
         */
        enum class Country {
            CZE,
            SVK;

            companion object
        }

        companion object {
            /**
             * Missing keys keep the field defaults, but countries is cleared first, so a bundle
             * without a country list yields an empty list rather than CZE and SVK. The order int
             * must be a valid ordinal, or the array lookup throws.
             */
            fun fromData(data: Bundle): FilterContainer {
                val filterContainer = FilterContainer()

                filterContainer.favorites = data.getBoolean(Extras.Favorites.name, filterContainer.favorites)
                filterContainer.visited = data.getBoolean(Extras.Visited.name, filterContainer.visited)
                filterContainer.used = data.getBoolean(Extras.Used.name, filterContainer.used)
                filterContainer.gift = data.getBoolean(Extras.Gift.name, filterContainer.gift)

                filterContainer.order = Order.values()[data.getInt(Extras.Order.name, filterContainer.order.ordinal)]

                filterContainer.countries.clear()
                data.getIntegerArrayList(Extras.Country.name)?.forEach { filterContainer.countries.add(Country.values()[it]) }

                return filterContainer
            }

            /**
             * Null-safe version for the launching or result intent; a null intent gives a
             * container with all defaults.
             */
            fun fromData(intent: Intent?): FilterContainer {
                val filterContainer = FilterContainer()

                filterContainer.favorites = intent?.getBooleanExtra(Extras.Favorites.name, filterContainer.favorites) ?: filterContainer.favorites
                filterContainer.visited = intent?.getBooleanExtra(Extras.Visited.name, filterContainer.visited) ?: filterContainer.visited
                filterContainer.used = intent?.getBooleanExtra(Extras.Used.name, filterContainer.used) ?: filterContainer.used
                filterContainer.gift = intent?.getBooleanExtra(Extras.Gift.name, filterContainer.gift) ?: filterContainer.gift

                filterContainer.order = Order.values()[intent?.getIntExtra(Extras.Order.name, filterContainer.order.ordinal) ?: filterContainer.order.ordinal]

                // With a null intent, or no country extra, the CZE and SVK default stays.
                intent?.getIntegerArrayListExtra(Extras.Country.name)?.also { filterContainer.countries.clear() }
                    ?.forEach { filterContainer.countries.add(Country.values()[it]) }

                return filterContainer
            }
        }

        /**
         * All flag filters are off by default, so a fresh container means no filtering.
         */
        var favorites = false
        var visited = false
        var used = false
        var gift = false

        var order = Order.ALPHABETICALLY

        /**
         * Both countries are selected by default; setExclusiveCountry narrows this to one.
         */
        var countries = arrayListOf(Country.CZE, Country.SVK)

        /**
         * Number of Country constants (2), so the take() in setExclusiveCountry keeps every
         * constant.
         */
        val countryLength = Country.values().count()

        /**
         * Writes into the given bundle and returns that same bundle; countries are boxed into an
         * ArrayList of ordinals because the Bundle API needs one.
         */
        fun toBundle(target: Bundle) =
                target.also { bundle ->
                    bundle.putBoolean(Extras.Favorites.name, favorites)
                    bundle.putBoolean(Extras.Visited.name, visited)
                    bundle.putBoolean(Extras.Used.name, used)
                    bundle.putBoolean(Extras.Gift.name, gift)
                    bundle.putInt(Extras.Order.name, order.ordinal)
                    bundle.putIntegerArrayList(Extras.Country.name, ArrayList(countries.map { it.ordinal }))
                }

        /**
         * Same keys and encoding as toBundle, so fromData(Intent) on the receiving side reads it
         * back.
         */
        fun toIntent(target: Intent) =
                target.also { intent ->
                    intent.putExtra(Extras.Favorites.name, favorites)
                    intent.putExtra(Extras.Visited.name, visited)
                    intent.putExtra(Extras.Used.name, used)
                    intent.putExtra(Extras.Gift.name, gift)
                    intent.putExtra(Extras.Order.name, order.ordinal)
                    intent.putExtra(Extras.Country.name, ArrayList(countries.map { it.ordinal }))
                }

        /**
         * Replaces the selection with a single country. For example "SVK" gives [SVK], and any
         * code that matches no constant falls back to [CZE].
         */
        fun setExclusiveCountry(countryCode: String) {
            countries.clear()
            countries.add(Country.values().take(countryLength).firstOrNull { it.name == countryCode } ?: Country.CZE)
        }

        // The order is not part of the comparison
        override fun equals(other: Any?) = when {
            this === other -> true
            other?.javaClass != javaClass -> false
            else -> {
                // The smart cast makes the other container's fields readable; countries is
                // compared as an ordered list, so [CZE, SVK] differs from [SVK, CZE].
                other as FilterContainer
                favorites == other.favorites &&
                    visited == other.visited &&
                    used == other.used &&
                    gift == other.gift &&
                    countries == other.countries
            }
        }

        override fun hashCode() = 31 * (31 * (31 * (31 * (31 * favorites.hashCode() + visited.hashCode()) + used.hashCode()) + gift.hashCode()) + order.hashCode()) + countries.hashCode()
    }

    /**
     * lateinit and assigned in onCreate before super.onCreate; reading it before that assignment
     * throws.
     */
    lateinit var mFilterContainer: FilterContainer

    /**
     * Extras
     */
    enum class Extras {
        SearchQuery,
        VoucherNotFoundError
    }

    /**
     * Read once, on first access; it is false when the extra or the extras bundle is absent.
     */
    private val hasVoucherNotFoundError: Boolean by lazy { intent.extras?.getBoolean(Extras.VoucherNotFoundError.name, false) ?: false }

    /**
     * Built only when first shown, that is, only when the launching intent carried the not-found
     * flag.
     */
    private val voucherNotFoundDialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this)
            .content(R.string.description_voucher_not_found)
            .positiveText(R.string.action_ok)
            .onPositive(VoucherNotFoundDialogCallback)
            .build()
    }

    /**
     * Stays null until onCreateOptionsMenu runs; updateFilterIcon does nothing while it is null.
     */
    var menuFilterItem: MenuItem? = null

    fun createTab(tabName: String, id: Int) {
        val tab = findViewById<TabLayout>(R.id.mVouchersTabLayout).newTab().apply {
            text = tabName
        }
        // The first tab added is selected; later tabs are added unselected.
        findViewById<TabLayout>(R.id.mVouchersTabLayout).let { it.addTab(tab, it.tabCount == 0) }
        // The tab's position is read after addTab, so the id lands at the index matching the tab;
        // the first call puts id 0 at index 0.
        categoryTabs.add(tab.position, id)
    }

    override fun initializeLayouts() {
        super.initializeLayouts()

        // The "my sales" title is used only when the activity was started with extras and the
        // favourites filter is on.
        intent.extras?.let { _ ->
            if (mFilterContainer.favorites) {
                supportActionBar?.setTitle(getString(R.string.title_activity_my_sales))
            }
        }
        setupUnlock()

        createTab(getString(R.string.title_category_all), 0)
        // A tab is created only for categories that have vouchers, so an empty category gets none.
        realm.where(VoucherCategory::class.java).findAll().forEach { category ->
            if (category.vouchers.isNotEmpty()) {
                createTab(category.name.orEmpty(), category.id)
            }
        }

        findViewById<TabLayout>(R.id.mVouchersTabLayout).addOnTabSelectedListener(SetUpTabsListener(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 111 is the request code used in onOptionsItemSelected. The filter is replaced only when
        // the result carries State true; otherwise the current filter and list stay as they are.
        if (requestCode == 111 && data != null && data.getBooleanExtra(VouchersFilterActivity.Extras.State.name, false)) {
            mFilterContainer = FilterContainer.fromData(data)

            updateFilterIcon()
            refreshVouchers()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state takes precedence over the launching intent, so filter changes made on this
        // screen survive recreation.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(Extras.SearchQuery.name, null)

            mFilterContainer = FilterContainer.fromData(savedInstanceState)
        } else mFilterContainer = FilterContainer.fromData(this.intent)

        super.onCreate(savedInstanceState)

        // mDrawerToggle is asserted non-null, so it must already be set up once super.onCreate
        // returns.
        mDrawerToggle!!.mDrawerPublisher.bindOnBackOutOnMain(this)
            .subscribe(DrawerStateSubscriber(this))

        AppData.locationPublisher.bindOutOnMain(this).subscribe(LocationSubscriber(this))
        Session.mPaymentStatePublisher.bindOutOnMain(this).subscribe(PaymentStateSubscriber(this))

        VoucherFavouriteRepository.favouritePublisher.bindOutOnMain(this).subscribe(VoucherStateChangeConsumer(0, this), { it.printStackTrace() })
        VoucherVisitedRepository.visitedPublisher.bindOutOnMain(this).subscribe(VoucherStateChangeConsumer(1, this), { it.printStackTrace() })
        VoucherUseRepository.usedPublisher.bindOutOnMain(this).subscribe(VoucherStateChangeConsumer(2, this), { it.printStackTrace() })

        findViewById<VouchersList>(R.id.vouchersList).provideActionPublisher().bindOutOnMain(this).subscribe(VoucherActionSubscriber(this), { it.printStackTrace() })

        // A determined location narrows countries to that single country, even after the filter is
        // restored from saved state.
        AppData.determineLocation()?.let { mFilterContainer.setExclusiveCountry(it) }

        // Only the favourites view loads here; otherwise the first load happens in
        // onCreateOptionsMenu once the search query is back in place.
        if (mFilterContainer.favorites) refreshVouchers()

        if (hasVoucherNotFoundError) voucherNotFoundDialog.show()
    }

    @SuppressLint("CheckResult")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vouchers, menu)

        menuFilterItem = menu.findItem(R.id.action_filter)
        updateFilterIcon()

        // A new SearchView gets its own debounced subscription.
        searchView = (menu.findItem(R.id.event_search_button).actionView as SearchView).apply { setUpSearchViewChanges(this) }
        searchQuery?.let {
            searchView?.isIconified = false
            // Restores the saved text without submitting it; the debounced subscriber picks up the
            // change.
            searchView?.setQuery(it, false)
        }

        // Runs after the query is restored, so the first list shown already respects it.
        refreshVouchers()

        return true
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun updateFilterIcon() {
        if (menuFilterItem == null) return

        // The icon shows the sort order, and its tint shows whether any other filter differs from
        // the default.
        val icon = resources.getDrawable(
            if (mFilterContainer.order == FilterContainer.Order.ALPHABETICALLY) R.drawable.ic_filter_alphabetically
            else R.drawable.ic_filter_distance)

        // The default container has its country narrowed the same way onCreate narrows the real
        // one. Since equals ignores order, changing only the sort order keeps the icon white.
        val defaultFilterContainer = FilterContainer().also { filterContainer ->
            AppData.determineLocation()?.let { filterContainer.setExclusiveCountry(it) }
        }
        if (mFilterContainer != defaultFilterContainer) DrawableCompat.setTint(icon, resources.getColor(R.color.eventSuccess))
        else DrawableCompat.setTint(icon, resources.getColor(R.color.white))

        menuFilterItem?.icon = icon
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                // The current filter travels as intent extras; the result comes back to
                // onActivityResult under the same code 111.
                startActivityForResult(
                    Intent(this, VouchersFilterActivity::class.java).also { intent ->
                        mFilterContainer.toIntent(intent)
                    }, 111
                )
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()

        // Resetting the gate means the emission right after setUpSearchViewChanges subscribes only
        // stores the query and does not reload the list.
        firstSearchProc = false

        searchView?.apply {
            setUpSearchViewChanges(this)

            // Moving focus to the toolbar and hiding the keyboard keep the SearchView from
            // grabbing input when the screen comes back.
            this@VouchersActivity.findViewById<Toolbar?>(R.id.toolbar)?.requestFocus()
            hideKeyboard(this@VouchersActivity)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putString(Extras.SearchQuery.name, searchQuery)

            // Uses the same keys fromData(Bundle) reads in onCreate.
            mFilterContainer.toBundle(outState)
        }

        super.onSaveInstanceState(outState)
    }

    fun refreshVouchers() {
        // The loading state shows first; setUpVouchers then replaces it with the items or the
        // chosen message.
        findViewById<VouchersList>(R.id.vouchersList).loading()

        findViewById<VouchersList>(R.id.vouchersList).apply {
            val defaultFilterContainer = FilterContainer().also { filterContainer ->
                AppData.determineLocation()?.let { filterContainer.setExclusiveCountry(it) }
            }
            // The list counts as filtered when the filter differs from the location-based default
            // (order ignored) or any search text is present.
            val filtered = mFilterContainer != defaultFilterContainer || !searchQuery.isNullOrEmpty()

            // Picks the empty-list message: filtered lists get the no-match text, otherwise it
            // depends on whether the repository has any voucher to show.
            val messageResId = when {
                filtered -> R.string.title_no_items_matching_filter
                VoucherRepository.hasAnyVoucherToShow(realm) -> R.string.title_other_vouchers_ready_to_show
                else -> R.string.title_no_voucher_to_show
            }

            setUpVouchers(
                getString(messageResId),
                getVoucherItems(VoucherRepository.QueryData(currentCategory, searchQuery, mFilterContainer))
            )
        }

        // Called after every refresh, once the list has new content.
        findViewById<VouchersList>(R.id.vouchersList).initSwipe()
    }

    private fun getVoucherItems(queryData: VoucherRepository.QueryData): ArrayList<VoucherItemsAdapter.VoucherItem> {
        val voucherItems = ArrayList<VoucherItemsAdapter.VoucherItem>()

        // An empty query or a single word is passed through whole; only multi-word queries are
        // split and searched word by word.
        val voucherResults: List<RealmResults<Voucher>> = if (queryData.searchQuery.isNullOrEmpty()) {
            VoucherRepository.findFilteredSingleOrEmpty(realm, queryData)
        } else {
            val words = queryData.searchQuery.split(" ")
            if (words.size == 1) {
                VoucherRepository.findFilteredSingleOrEmpty(realm, queryData)
            } else {
                // Each word is searched without diacritics and without a trailing i/y; short words are skipped
                val searchWords = words.map { word ->
                    var text = Regex("\\p{InCombiningDiacriticalMarks}+")
                        .replace(Normalizer.normalize(word.toSearchText(), Normalizer.Form.NFD), "")
                    // Example: a word whose search text is "kavárny" loses its marks and then the
                    // trailing y, giving "kavarn".
                    if (text.isNotEmpty() && (text[text.length - 1] == 'i' || text[text.length - 1] == 'y')) {
                        text = text.substring(0, text.length - 1)
                    }
                    text
                }.filter { it.length > 2 }

                if (searchWords.isEmpty()) {
                    // When every word was dropped, an always-false query returns an empty result,
                    // so nothing is shown rather than everything.
                    listOf(realm.where(Voucher::class.java).alwaysFalse().findAll())
                } else {
                    // Each word gets its own query, and only the first result list of each is
                    // kept.
                    searchWords.map { word ->
                        VoucherRepository.findFilteredSingleOrEmpty(realm,
                            VoucherRepository.QueryData(queryData.category, word, queryData.filterContainer))[0]
                    }
                }
            }
        }

        val itemLists = voucherResults.map { vouchers ->
            val date = Date()
            // One Date is shared by every voucher in a result list, and vouchers not valid at that
            // moment are left out.
            ArrayList(vouchers.filter { it.isValidInDate(date) }.map { voucher ->
                val nameParts = voucher.name?.split(" - ", " \u2013 ") ?: arrayListOf()
                val title: String
                var subtitle = ""
                if (nameParts.isEmpty()) {
                    title = voucher.provider?.name ?: ""
                } else {
                    if (nameParts.size > 1) {
                        for (index in 1 until nameParts.size) {
                            subtitle += nameParts[index]
                            if (index < nameParts.size - 1) subtitle += " - "
                        }
                    }
                    title = nameParts[0]
                }

                val favourite = VoucherFavouriteRepository.findById(realm, voucher.id)?.value ?: false
                val visited = VoucherVisitedRepository.findById(realm, voucher.id)?.value ?: false
                val used = VoucherUseRepository.findById(realm, voucher.id)?.value ?: false

                // Each required flag (favourite, visited, used) must hold for the voucher;
                // otherwise the dummy placeholder takes the place of a real item in the mapping.
                if ((!favourite && mFilterContainer.favorites) ||
                    (!visited && mFilterContainer.visited) ||
                    (!used && mFilterContainer.used)) {
                    VoucherItemsAdapter.VoucherItem.dummy
                } else {
                    val style = Voucher.VisualStyle.values().firstOrNull { it.styleId == voucher.visualStyle }
                        ?: Voucher.VisualStyle.None
                    // The sort key comes from the voucher field that matches the query's order
                    // type.
                    val order = when (queryData.orderType) {
                        VoucherRepository.QueryData.OrderType.Base -> voucher.orderBase
                        VoucherRepository.QueryData.OrderType.Filtered -> voucher.orderFiltered
                        VoucherRepository.QueryData.OrderType.Category -> voucher.orderCategory
                    }

                    // A user who is not logged in always sees the voucher as usable; a logged-in
                    // user sees it as usable unless its state for the stored used flag is
                    // CAN_NOT_USE. Each item starts with an occurrence count of 1.
                    VoucherItemsAdapter.VoucherItem(
                        voucher.id,
                        title,
                        subtitle,
                        voucher.sale ?: "",
                        voucher.partnerSale,
                        voucher.getPartnerBanner(realm, isDarkModeOn())?.iconList,
                        favourite,
                        visited,
                        voucher.hasCountryShops(FilterContainer.Country.CZE.name),
                        voucher.hasCountryShops(FilterContainer.Country.SVK.name),
                        !Session.isLoggedIn || voucher.getVoucherState(used) != Voucher.VoucherState.CAN_NOT_USE,
                        voucher.hasShopWithType(ShopType.SHOP),
                        style == Voucher.VisualStyle.Topped,
                        order,
                        1
                    )
                }
            }.filter { it.id != -1 })
        }

        // A voucher found for several search words is listed once with its occurrence count
        itemLists.forEach { items ->
            items.forEach { item ->
                val index = voucherItems.indexOf(item)
                if (index == -1) voucherItems.add(item)
                else voucherItems[index].occurances++
            }
        }
        // sortByDescending is stable, so a voucher that matched two of three words comes first,
        // and items with equal counts keep the order they were found in.
        voucherItems.sortByDescending { it.occurances }

        return voucherItems
    }

    @SuppressLint("CheckResult")
    fun setUpSearchViewChanges(searchView: SearchView) {
        // The loading state shows at once for a changed non-empty query, before the debounce wait
        // ends.
        searchView.queryTextChangeEvents().flatMap {
            if (it.queryText.isNotEmpty() && searchQuery != null && it.queryText.toString() != searchQuery) {
                findViewById<VouchersList>(R.id.vouchersList).loading()
            }
            Observable.just(it)
        }
            .debounce(600, TimeUnit.MILLISECONDS)
            .bindOutOnMain(this)
            .subscribe {
                // Typing "abc" quickly gives one emission, 600 ms after the last key, carrying
                // "abc".
                searchQuery = it.queryText.toString()

                // Checked before the flag is set, so the first emission after subscribing is
                // stored but does not refresh.
                if (firstSearchProc) refreshVouchers()
                if (!firstSearchProc) firstSearchProc = true
            }
    }

    fun setupUnlock() {
        // The purchase and unlock buttons are shown for anonymous users and for logged-in users
        // whose payment state is NOT_PAID; every other case hides the wrapper.
        if (Session.isAnonymous || (Session.isLoggedIn && Session.getPaymentState() === PaymentState.NOT_PAID)) {
            findViewById<Button>(R.id.purchaseButton).text = getString(R.string.action_buy_coupon)

            findViewById<Button>(R.id.purchaseButton).setOnClickListener(VoucherButtonClickListener(0, this))
            findViewById<Button>(R.id.unlockButton).setOnClickListener(VoucherButtonClickListener(1, this))

            findViewById<LinearLayout>(R.id.unlockWrapper).show()
        } else findViewById<LinearLayout>(R.id.unlockWrapper).hide(false)
    }
}
