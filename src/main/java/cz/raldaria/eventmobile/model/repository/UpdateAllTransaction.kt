/*
 * Merges a batch of server voucher records into Realm within one transaction. Records marked
 * deleted are removed by id. Every other record is built into a fresh Voucher with defaults for
 * missing fields, a one-based order, links to its provider, partner and shops, a search text with
 * diacritics stripped, and a distance taken from its nearest shop. The record is then written over
 * any stored voucher with the same key. The callback receives the index of every processed record,
 * deleted ones included, before the next record starts.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.adapter.voucher.toSearchText
import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.Partner
import cz.raldaria.eventmobile.model.realm.Provider
import cz.raldaria.eventmobile.model.realm.Shop
import cz.raldaria.eventmobile.model.realm.Voucher
import cz.raldaria.eventmobile.server.model.VoucherData

import io.realm.Realm
import io.realm.Sort
import io.realm.kotlin.where

import java.text.Normalizer

/**
 * Every element of data must have a non-null status, or the !! throws
 * inside the transaction.
 */
class UpdateAllTransaction(
    private val data: List<VoucherData>,
    private val onVoucherAdded: (index: Int) -> Unit
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        data.forEachIndexed { index, voucherData ->
            if (Status.DELETED.isEqual(voucherData.status!!)) {
                // If no stored voucher has this id, the deletion does nothing.
                realm.where<Voucher>().equalTo("id", voucherData.id).findFirst()?.deleteFromRealm()
            } else {
                val voucher = Voucher()
                voucher.id = voucherData.id
                voucher.categoryId = voucherData.categoryId
                voucher.name = voucherData.name ?: ""
                voucher.description = voucherData.description ?: ""
                voucher.descriptionWeb = voucherData.descriptionWeb
                voucher.sale = voucherData.sale ?: ""
                voucher.saleSum = voucherData.saleSum ?: ""
                voucher.image = voucherData.image ?: ""
                voucher.dateStart = voucherData.dateStart
                voucher.dateEnd = voucherData.dateEnd
                voucher.gift = voucherData.gift
                voucher.priority = voucherData.priority
                voucher.eventId = voucherData.eventId
                voucher.shops = voucherData.shops
                voucher.type = voucherData.type
                voucher.visualStyle = voucherData.visualStyle
                voucher.codeType = voucherData.codeType
                voucher.uses = voucherData.uses
                voucher.categoryId = voucherData.categoryId
                voucher.partnerId = voucherData.partnerId
                voucher.partnerSale = voucherData.partnerSale ?: ""
                voucher.providerId = voucherData.providerId
                voucher.partnerBannerId = voucherData.partnerBannerId
                voucher.partnerBannerDarkId = voucherData.partnerBannerDarkId
                voucher.partnerOffer = voucherData.partnerOffer ?: ""
                voucher.partnerSaleSum = voucherData.partnerSaleSum ?: ""
                voucher.distance = voucherData.distance
                voucher.shareLink = voucherData.shareLink ?: ""

                // The server order is zero-based and may be missing, so base 0 or null both become
                // orderBase 1, and base 4 becomes 5.
                val order = voucherData.order;
                voucher.orderBase = (order?.base ?: 0) + 1
                voucher.orderFiltered = (order?.filtered ?: 0) + 1
                voucher.orderCategory = (order?.category ?: 0) + 1

                var searchCache: String? = voucher.name.toSearchText()

                // A provider or partner id that matches no stored row leaves the link null.
                voucher.providerId?.let { providerId ->
                    voucher.provider = realm.where<Provider>().equalTo("id", providerId).findFirst()
                }
                voucher.partnerId?.let { partnerId ->
                    voucher.partner = realm.where<Partner>().equalTo("id", partnerId).findFirst()
                }

                searchCache += " ${voucher.description} ${voucher.descriptionWeb}"

                // NFD splits accented letters into a base letter plus combining marks. The regex
                // below then removes the marks, so "Žluť" is cached as "Zlut". The repository
                // search normalizes its query the same way.
                val normalizedSearchCache =
                    Normalizer.normalize(searchCache, Normalizer.Form.NFD)

                voucher.searchCache = "\\p{InCombiningDiacriticalMarks}+".toRegex()
                    .replace(normalizedSearchCache, "")

                // The voucher is rebuilt from scratch, so its shop links come only from the
                // current shops id list.
                voucher.shopObjects.clear()
                if (voucher.shops.size > 0) {
                    // Shop ids with no stored Shop are skipped. The found shops are sorted nearest
                    // first.
                    val shops = realm.where<Shop>()
                        .`in`("id", voucher.shops.toTypedArray<Int>())
                        .findAll()
                        .sort("distance", Sort.ASCENDING)
                    voucher.shopObjects.addAll(shops)

                    // find closest voucher distance based on closest shop
                    for (i in shops.indices) {
                        if (shops.size > 0 && shops[i]?.distance != null) {
                            voucher.distance = shops[i]?.distance
                            break
                        }
                    }
                } else {
                    // A voucher with no shops gets the largest Int as its distance, so it sorts
                    // last when vouchers are ordered by ascending distance.
                    voucher.distance = Int.MAX_VALUE
                }

                // Inserts the voucher, or overwrites the stored voucher with the same primary key,
                // together with the linked objects.
                realm.copyToRealmOrUpdate(voucher)
            }

            // Runs inside the open transaction, on the thread that executes it.
            onVoucherAdded(index)
        }
    }
}
