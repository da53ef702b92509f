/*
 * Reads and writes vouchers in Realm. The update and reset calls each open the default Realm, run
 * a transaction and close it. The finder methods instead use a Realm the caller owns, and their
 * live results are only valid while that Realm stays open. findFilteredSingleOrEmpty combines
 * category, gift, diacritic-free search and country filters, then sorts either by the order field
 * or by distance. QueryData picks which order field applies.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.server.model.VoucherData

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.where

import java.text.Normalizer
import java.util.Date

object VoucherRepository {

    /**
     * executeTransaction runs synchronously and rolls back if the transaction throws.
     */
    fun updateAll(data: ArrayList<VoucherData>, onVoucherAdded: (Int) -> Unit) =
        Realm.getDefaultInstance().use { it.executeTransaction(UpdateAllTransaction(data, onVoucherAdded)) }

    fun resetUserData() = Realm.getDefaultInstance().use { it.executeTransaction(ResetUserDataTransaction) }

    /**
     * Results come back in the server's base order.
     */
    fun findAll(realm: Realm): RealmResults<Voucher> =
        realm.where<Voucher>().findAll().sort("orderBase")

    /**
     * Matches any voucher that has this shop among its linked shops.
     */
    fun findByShop(realm: Realm, shopId: Int): RealmResults<Voucher> =
        realm.where<Voucher>().equalTo("shopObjects.id", shopId).findAll()

    /**
     * The returned list always holds exactly one result set.
     */
    fun findFilteredSingleOrEmpty(realm: Realm, data: QueryData): List<RealmResults<Voucher>> {

        val query = realm.where<Voucher>()
        val caseInsensitive = Case.INSENSITIVE

        val sortOrder = Sort.ASCENDING
        val orderField = data.orderType.field

        // Category 0 means no category filter.
        data.category.takeIf { it != 0 }?.let {
            query.equalTo("categoryId", it)
        }

        // The gift flag only narrows the results when it is true, and never excludes gift
        // vouchers.
        data.filterContainer.gift.takeIf { it }?.let {
            query.equalTo("gift", true)
        }

        // The search text is stripped of diacritics the same way as searchCache, so "kava" finds
        // "káva". The match is a case-insensitive substring test.
        if (data.searchQuery != null && data.searchQuery.isNotEmpty()) {
            val normalized = Normalizer.normalize(data.searchQuery, Normalizer.Form.NFD)
            val searchText = normalized.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

            query.contains("searchCache", searchText, caseInsensitive)
        }

        // The country filter is skipped when no countries, or all of them, are selected. Otherwise
        // the chosen countries are joined with OR.
        if (data.filterContainer.countries.size != 0 &&
            data.filterContainer.countries.size != data.filterContainer.countryLength) {
            // group the country alternatives so they combine with the other filters
            query.beginGroup()
            for (i in data.filterContainer.countries.indices) {
                if (i != 0) query.or()
                query.contains(
                    "shopObjects.country",
                    data.filterContainer.countries[i].name,
                    caseInsensitive
                )
            }
            query.endGroup()
        }

        return if (data.filterContainer.order == VouchersActivity.FilterContainer.Order.ALPHABETICALLY) {
            listOf(
                query.findAll()
                    .sort(
                        arrayOf(orderField, "searchCache"),
                        arrayOf(sortOrder, sortOrder)
                    )
            )
        } else {
            // Distance ordering keeps only vouchers that link to at least one shop of type
            // branchoffice.
            query.equalTo("shopObjects.type", "branchoffice")

            listOf(
                query.findAll()
                    .sort(
                        arrayOf("distance", orderField),
                        arrayOf(sortOrder, sortOrder)
                    )
            )
        }
    }

    /**
     * Opens and closes its own Realm. It checks for any voucher that is valid today and has a shop
     * in the given country.
     */
    fun hasAnyVoucherShopsByCountry(country: VouchersActivity.FilterContainer.Country): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val date = Date()

            return findAll(realm).any {
                it.isValidInDate(date) && it.hasCountryShops(country.name)
            }
        }
    }

    fun hasAnyVoucherToShow(realm: Realm): Boolean {
        val date = Date()
        return findAll(realm).any { it.isValidInDate(date) }
    }

    class QueryData(
        val category: Int,
        val searchQuery: String?,
        val filterContainer: VouchersActivity.FilterContainer
    ) {
        /**
         * Gift takes precedence over category, so gift with category 5 sorts by orderFiltered.
         * Category 0 without gift falls back to orderBase.
         */
        val orderType: OrderType
            get() {
                return when {
                    filterContainer.gift -> OrderType.Filtered
                    category != 0 -> OrderType.Category
                    else -> OrderType.Base
                }
            }

        enum class OrderType(
            val field: String
        ) {
            Base("orderBase"),
            Filtered("orderFiltered"),
            Category("orderCategory")
        }
    }
}
