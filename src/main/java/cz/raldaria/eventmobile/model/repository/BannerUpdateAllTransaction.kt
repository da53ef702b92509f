/*
 * Syncs banners into Realm in one transaction: banners marked DELETED lose their stored row,
 * matched by id, and all other banners are inserted or overwritten by primary key.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.Banner

import io.realm.Realm

class BannerUpdateAllTransaction(private val data: List<Banner>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        data.forEach {
            // A banner with a null status throws here, out of execute.
            if (Status.DELETED.isEqual(it.status!!)) {
                val banner = realm.where(Banner::class.java).equalTo("id", it.id).findFirst()
                banner?.deleteFromRealm()
            } else {
                realm.copyToRealmOrUpdate(it)
            }
        }
    }
}
