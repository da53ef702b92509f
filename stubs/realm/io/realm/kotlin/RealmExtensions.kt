// Stand-in for Realm's Kotlin extensions (stubs/realm: in-memory replacement of the io.realm API the app calls).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)
