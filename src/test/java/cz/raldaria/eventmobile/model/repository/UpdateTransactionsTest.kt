/*
 * Tests the UpdateAllTransaction classes, which apply a list of server rows to Realm inside
 * executeTransaction. A row replaces the stored row with the same id, and a row whose status is
 * "deleted" removes it instead. Each test starts from an empty store. The tests also pin down
 * which types need a status: a Banner without one fails, while a PartnerBanner without one is
 * still stored. Webview pages also turn their accepts strings into Accept rows.
 */
package cz.raldaria.eventmobile.model.repository

import cz.raldaria.eventmobile.model.realm.Accept
import cz.raldaria.eventmobile.model.realm.Banner
import cz.raldaria.eventmobile.model.realm.MenuItem
import cz.raldaria.eventmobile.model.realm.PartnerBanner
import cz.raldaria.eventmobile.model.realm.Webview
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTransactionsTest {

    private val realm = Realm.getDefaultInstance()

    @Before
    fun clear() = realm.executeTransaction { it.deleteAll() }

    private fun menuItem(id: Int, status: String, name: String) =
        MenuItem().also { it.id = id; it.status = status; it.name = name }

    @Test
    fun updatesReplaceRowsByIdAndDeleteTheDeletedOnes() {
        realm.executeTransaction(MenuItemUpdateAllTransaction(listOf(menuItem(1, "new", "Vouchers"), menuItem(2, "new", "Map"))))
        // Id 1 is replaced by its "updated" row, and id 2 is removed by its "deleted" one, so
        // "Offers" is the only name left.
        realm.executeTransaction(MenuItemUpdateAllTransaction(listOf(menuItem(1, "updated", "Offers"), menuItem(2, "deleted", ""))))

        val items = realm.where(MenuItem::class.java).findAll()
        assertEquals(listOf("Offers"), items.map { it.name })
    }

    /**
     * The NullPointerException escapes executeTransaction, which cancels the transaction, so
     * nothing from the update is stored.
     */
    @Test(expected = NullPointerException::class)
    fun aBannerWithoutStatusAbortsItsUpdate() {
        realm.executeTransaction(BannerUpdateAllTransaction(listOf(Banner().also { it.id = 1; it.status = null })))
    }

    @Test
    fun aPartnerBannerWithoutStatusIsStored() {
        realm.executeTransaction(PartnerBannerUpdateAllTransaction(listOf(PartnerBanner().also { it.id = 3; it.iconList = "a.png" })))
        // A "deleted" row for an id never stored leaves nothing behind and raises no error.
        realm.executeTransaction(PartnerBannerUpdateAllTransaction(listOf(PartnerBanner().also { it.id = 4; it.status = "deleted" })))

        assertEquals("a.png", realm.where(PartnerBanner::class.java).equalTo("id", 3).findFirst()!!.iconList)
        assertNull(realm.where(PartnerBanner::class.java).equalTo("id", 4).findFirst())
    }

    @Test
    fun webViewAcceptsBecomeStoredAcceptRows() {
        // Each accepts string should become one Accept row with that type, kept in the same order
        // in acceptObjects.
        val page = Webview().also { it.id = 9; it.status = "new"; it.accepts = arrayListOf("userToken", "language") }
        realm.executeTransaction(WebViewUpdateAllTransaction(listOf(page)))

        val stored = realm.where(Webview::class.java).equalTo("id", 9).findFirst()!!
        assertEquals(listOf("userToken", "language"), stored.acceptObjects.map { it.type })
        assertEquals(2, realm.where(Accept::class.java).findAll().size)

        // A deleted page needs only its id and status. The Accept rows it created are not checked
        // after it is removed.
        realm.executeTransaction(WebViewUpdateAllTransaction(listOf(Webview().also { it.id = 9; it.status = "deleted" })))
        assertNull(realm.where(Webview::class.java).equalTo("id", 9).findFirst())
    }
}
