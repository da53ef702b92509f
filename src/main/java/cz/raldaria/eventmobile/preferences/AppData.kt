/*
 * Keeps app settings and session state as Kotpref-backed preference properties on one singleton
 * object. Helpers turn stored strings into selector positions for language and location, and
 * derive validity, a shop-based location and an event id from stored values. Two PublishSubjects
 * let other code observe location and terms; setUserTerms saves the terms before emitting them.
 */
package cz.raldaria.eventmobile.preferences

import com.chibatching.kotpref.KotprefModel
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.util.BuildUtil
import io.reactivex.subjects.PublishSubject
import java.util.Date

object AppData : KotprefModel() {

    var lastUpdate by nullableStringPref()

    // notification
    var notifications by booleanPref(true)

    var darkMode by booleanPref(false)
    fun getDarkModeValue(): String {
        return if(darkMode) { "DarkMode" } else { "LightMode" }
    }

    // language
    var language by nullableStringPref()
    fun isCzech(): Boolean {
        // A null language counts as Czech, so an unset preference behaves like "cs".
        return language == "cs" || language == null
    }
    fun setDefaultLang() {
        language = "cs"
    }
    fun getLangSelection(): Int {
        // Only "sk" gives position 1; any other value, including null, gives 0.
        return if(language == "sk"){
            1
        } else {
            0
        }
    }

    // location
    val locationPublisher = PublishSubject.create<Boolean>()
    var location by nullableStringPref()
    fun getLocationPos(loc: String?): Int {
        return when(loc) {
            "SVK" -> 1
            else -> 0
        }
    }

    fun setLocationPos(pos: Int) {
        // Any position other than 1 stores "CZE"; for example, pos 2 stores "CZE", which
        // getLocationPos reads back as 0.
        location = if(pos == 1) { "SVK" } else { "CZE" }
    }

    // user terms
    var general by nullableStringPref()
    var processing by nullableStringPref()
    var personal by nullableStringPref()
    val termsPublisher = PublishSubject.create<UserInfoModel.UserInfoTerms?>()
    /**
     * A null argument clears all three stored terms but emits nothing; a non-null one is saved
     * first and then emitted.
     */
    fun setUserTerms(newTerms: UserInfoModel.UserInfoTerms?) {
        general = newTerms?.general
        processing = newTerms?.processing
        personal = newTerms?.personal
        newTerms?.let {
            termsPublisher.onNext(it)
        }
    }
    fun getTerms(): UserInfoModel.UserInfoTerms {
        return UserInfoModel.UserInfoTerms(general, processing, personal)
    }

    // shops
    var shopVoucherUsed by booleanPref(false)
    var eShopVoucherUsed by booleanPref(false)
    var homepageHandlerType by nullableStringPref()
    var homepageHandlerValue by intPref(0)

    var activeDrawerItem by intPref(-1)

    var lastWebViewLocale by nullableStringPref()

    // review
    var rated by booleanPref(false)
    var vouchersUsed by intPref(0)

    var eventId by intPref(0)
    /**
     * A value of -1 means no expiry limit.
     */
    var maxValidity by longPref(-1)
    var shouldShowTutorial by booleanPref(true)

    var notificationType by nullableStringPref()
    var notificationValue by intPref(0)

    var hasCzShops by booleanPref(false)
    var hasSvkShops by booleanPref(false)

    fun isValid(): Boolean {
        // Compares the current epoch milliseconds against the stored limit.
        return maxValidity == -1L || Date().time < maxValidity
    }

    fun hasUniqueLocationShops(): Boolean {
        // True when exactly one of the two flags is set.
        return hasCzShops && !hasSvkShops || !hasCzShops && hasSvkShops
    }

    fun determineLocation(): String? {
        // Shops in only one country override the stored location; both or neither fall back to
        // location.
        return if(hasCzShops && !hasSvkShops) {
            "CZE"
        } else if(hasSvkShops && !hasCzShops) {
            "SVK"
        } else location
    }

    fun resolveEventId(evalMax: Boolean): String {
        // An eventId of 0 counts as unset, so the call falls back to the application id with
        // ".stage" removed.
        return if(evalMax && eventId != 0) {
            eventId.toString()
        } else {
            BuildUtil.applicationId.replace(".stage", "")
        }
    }

    /**
     * Resets only the update marker and the homepage handler; all other preferences keep their
     * values.
     */
    fun clearAggregateData() {
        lastUpdate = null
        homepageHandlerType = null
        homepageHandlerValue = 0
    }

}
