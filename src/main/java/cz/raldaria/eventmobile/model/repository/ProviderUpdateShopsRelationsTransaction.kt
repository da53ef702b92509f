/*
 * A Realm transaction that, for every stored provider, empties its shops list and refills it with
 * the stored shops whose providerId equals that provider's id.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.Provider
import cz.raldaria.eventmobile.model.realm.Shop

import io.realm.Realm

/**
 * Rebuilds each provider's list of shops from the shops' providerId references.
 */
object ProviderUpdateShopsRelationsTransaction : Realm.Transaction {
    /**
     * Run it through executeTransaction, so every provider's clear and refill commit together or
     * not at all.
     */
    override fun execute(realm: Realm) {
        realm.where(Provider::class.java).findAll().forEach {
            it.shops!!.clear()
            // This reads shops already in Realm, so it must run after shops are stored. A provider
            // with no matching shop ends up with an empty list.
            it.shops!!.addAll(realm.where(Shop::class.java)
                .equalTo("providerId", it.id)
                .findAll())
            realm.copyToRealmOrUpdate(it)
        }
    }

}
