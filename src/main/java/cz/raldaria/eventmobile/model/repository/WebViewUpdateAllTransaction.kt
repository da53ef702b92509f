/*
 * Applies a batch of webviews in one transaction. DELETED items remove the stored webview with
 * that id. Every other item is saved after each of its accepts strings has been stored as an
 * Accept row and linked through acceptObjects.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.common.enum_.Status
import cz.raldaria.eventmobile.model.realm.Accept
import cz.raldaria.eventmobile.model.realm.Webview
import io.realm.Realm
import java.util.UUID

class WebViewUpdateAllTransaction(private val data: List<Webview>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Every item must carry a status; a null one throws and ends the transaction with an
        // exception.
        data.forEach { webview ->
            if (Status.DELETED.isEqual(webview.status!!)) {
                realm.where(Webview::class.java).equalTo("id", webview.id).findFirst()?.deleteFromRealm()
            } else {
                // The Accept rows are stored and linked before the webview itself is saved, so the
                // saved copy carries the links.
                webview.accepts.forEach { type ->
                    webview.acceptObjects.add(
                        realm.copyToRealmOrUpdate(
                            Accept().also {
                                // A random id means every pass inserts new Accept rows and never
                                // updates earlier ones.
                                it.id = UUID.randomUUID().toString()
                                it.type = type
                            }
                        ))

                }

                realm.copyToRealmOrUpdate(webview)
            }
        }
    }

}
