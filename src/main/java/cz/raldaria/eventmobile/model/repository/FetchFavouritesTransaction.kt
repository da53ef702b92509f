/*
 * A Realm transaction that makes the stored favourites equal the given list of liked voucher ids.
 * Each existing record is checked against the list, and ids already handled are removed from the
 * list as it goes. Whatever ids remain are then inserted as new favourites. Every change of liked
 * state is emitted on VoucherFavouriteRepository's publisher while the transaction runs.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.VoucherFavourite
import io.realm.Realm

/**
 * Makes the stored favourites match [likedIds]: drops favourites not in the list, marks the rest
 * as liked and adds the missing ones, publishing every change.
 */
class FetchFavouritesTransaction(
    private val likedIds: ArrayList<Int>,
    private val realm: Realm
) : Realm.Transaction {

    override fun execute(r: Realm) {
        // Every stored record, taken-back ones too (findAll gives only current favourites).
        r.where(VoucherFavourite::class.java).findAll().forEach { favourite ->
            if (likedIds.contains(favourite.voucherId)) {
                // Only a change from not liked to liked is emitted; a record that was already
                // liked stays silent.
                if (!favourite.value) VoucherFavouriteRepository.favouritePublisher.onNext(Pair(favourite.voucherId, true))
                favourite.value = true
                // Removing the id leaves in likedIds only the ids with no stored record. This
                // changes the caller's list.
                likedIds.remove(favourite.voucherId)
            } else {
                // A record that is dropped is reported as unliked only if it was liked before.
                if (favourite.value) VoucherFavouriteRepository.favouritePublisher.onNext(Pair(favourite.voucherId, false))
                favourite.deleteFromRealm()
            }
        }
        // Each id left in the list gets a new liked record and a liked event.
        likedIds.forEach { id ->
            val favourite = VoucherFavourite()
            favourite.voucherId = id
            favourite.value = true
            realm.copyToRealmOrUpdate(favourite)
            VoucherFavouriteRepository.favouritePublisher.onNext(Pair(id, true))
        }
    }
}
