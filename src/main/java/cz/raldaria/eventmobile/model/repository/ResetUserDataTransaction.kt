/*
 * Wipes the user's own voucher records (favourites, visits and uses) as a single Realm
 * transaction, leaving the voucher catalogue itself untouched.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.VoucherFavourite
import cz.raldaria.eventmobile.model.realm.VoucherUse
import cz.raldaria.eventmobile.model.realm.VoucherVisited

import io.realm.Realm

object ResetUserDataTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        // delete all user-specific voucher data
        realm.delete(VoucherFavourite::class.java)
        realm.delete(VoucherVisited::class.java)
        realm.delete(VoucherUse::class.java)
    }
}
