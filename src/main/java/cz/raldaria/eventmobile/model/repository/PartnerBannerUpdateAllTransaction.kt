/*
 * Syncs partner banners into Realm in one transaction: banners marked DELETED have their stored
 * row removed by id, and all others are inserted or overwritten by primary key.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.PartnerBanner

import io.realm.Realm

class PartnerBannerUpdateAllTransaction(
    private val data: List<PartnerBanner>
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        data.forEach {
            // A null status is checked first, so such a banner does not throw but falls to the
            // else branch and is saved.
            if (it.status != null && Status.DELETED.isEqual(it.status!!)) {
                val banner = realm.where(PartnerBanner::class.java)
                    .equalTo("id", it.id)
                    .findFirst()
                banner?.deleteFromRealm()
            } else {
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
