/*
 * Holds the user's session as a Kotpref-backed singleton, so tokens, profile fields, payment state
 * and session state persist in preferences. Payment and session state are stored as a raw string
 * and int and turned into enums when read. Changes are pushed to RxJava PublishSubjects, and
 * session-state changes also add or remove a OneSignal "user" tag. setup starts a session, and
 * refreshAccessToken gets a new access token from the auth API and copies it into the Android
 * account. logout first sends queued user data, then clears the session and calls the app's logout
 * callback a second later.
 */
package cz.raldaria.eventmobile.preferences

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.bulk
import com.onesignal.OneSignal
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.extension.handleNetworkError
import cz.raldaria.eventmobile.model.repository.VoucherRepository
import cz.raldaria.eventmobile.server.api.burda.AuthApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.manager.queue.UserDataManager
import cz.raldaria.eventmobile.server.model.auth.AccessModel
import cz.raldaria.eventmobile.server.model.auth.RefreshBodyModel
import cz.raldaria.eventmobile.util.AccountManagerUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.sentry.Sentry
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Timer
import java.util.TimerTask

object Session : KotprefModel() {
    var accessToken by nullableStringPref()
    var userId by nullableStringPref()
    var firstName by nullableStringPref()
    var lastName by nullableStringPref()
    var avatar by nullableStringPref()
    private var refreshToken by nullableStringPref()

    private var paymentStateRaw by stringPref("notPaied")

    /**
     * A stored string that matches no PaymentState type reads as NOT_PAID.
     */
    fun getPaymentState() =
        PaymentState.values().find { it.type == paymentStateRaw } ?: PaymentState.NOT_PAID

    /**
     * Emits to mPaymentStatePublisher only when publish is true and the type actually changes. The
     * emission happens before the write, so a subscriber that calls getPaymentState synchronously
     * still sees the previous state.
     */
    fun setPayment(newState: PaymentState, publish: Boolean = true) {
        if (publish && newState.type != paymentStateRaw) {
            mPaymentStatePublisher.onNext(newState)
        }
        paymentStateRaw = newState.type
    }

    /**
     * Both UNLOCKED and PAID count as unlocked, while isPurchased below accepts only PAID.
     */
    val isUnlocked
        get() = when (getPaymentState()) {
            PaymentState.UNLOCKED -> true
            PaymentState.PAID -> true
            else -> false
        }

    val isPurchased
        get() = when (getPaymentState()) {
            PaymentState.PAID -> true
            else -> false
        }

    var isFacebook by booleanPref(false)

    // State
    private var stateRaw by intPref(0)

    val mStateChangePublisher: PublishSubject<State> = PublishSubject.create<State>()
    /**
     * Reads map the persisted int back through State.value, and first throws if the stored int
     * matches no constant. The setter changes the OneSignal tag only on an actual change, but it
     * persists and emits on every assignment, so subscribers also receive repeated values.
     */
    var state: State
        get() = State.values().first { it.value == stateRaw }
        set(value) {
            if (value.value != stateRaw) {
                when {
                    // Tags with the current userId, so userId should be assigned before switching
                    // to LoggedIn; switching to Active changes no tag.
                    value == State.LoggedIn -> OneSignal.sendTag("user", userId)
                    value == State.Anonymous || value == State.Inactive -> OneSignal.deleteTag("user")
                }
            }
            stateRaw = value.value
            mStateChangePublisher.onNext(value)
        }

    val isAnonymous: Boolean
        get() = Session.state == State.Anonymous

    val isLoggedIn: Boolean
        get() = Session.state == State.LoggedIn

    // Session start
    fun setup(accessModel: AccessModel, userId: String) =
        setup(accessModel.accessToken!!, accessModel.refreshToken!!, userId)

    /**
     * Stores the tokens and userId before assigning state, so state listeners already see the new
     * credentials. The AccessModel overload above throws if either token is null.
     */
    fun setup(aToken: String, rToken: String, userId: String) {
        accessToken = aToken
        refreshToken = rToken
        Session.userId = userId
        state = State.Active
    }

    /**
     * Clearing runs only after the queued user data has been sent. If sending fails, the error
     * goes to Log and Sentry and the session is left unchanged.
     */
    @SuppressLint("CheckResult")
    fun logout(context: Context, activity: Activity? = null) {
        UserDataManager.sendUserQueueObservable(context)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Captured before isFacebook is reset below, because the delayed callback
                    // needs the value from before logout.
                    val isFb = isFacebook

                    val userId = Session.userId ?: ""
                    AccountManagerUtil.deleteAccount(context, userId)

                    firstName = null
                    lastName = null
                    accessToken = null
                    refreshToken = null
                    avatar = null
                    state = State.Active
                    // Passes publish = false, so resetting the payment state does not emit on
                    // mPaymentStatePublisher.
                    setPayment(PaymentState.NOT_PAID, false)
                    this.isFacebook = false

                    // bulk groups these preference writes into one edit.
                    AppData.bulk {
                        AppData.language = null
                        AppData.location = null
                        AppData.shopVoucherUsed = false
                        AppData.eShopVoucherUsed = false
                    }

                    VoucherRepository.resetUserData()

                    UserDataManager.mDisposable?.let {
                        if (!it.isDisposed) {
                            it.dispose()
                        }
                    }

                    // The non-daemon timer fires once after 1000 ms, so logoutCallback runs on the
                    // timer's own thread, not the main thread.
                    val timer = Timer("logout", false)
                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                AppConfig.logoutCallback(isFb, activity)
                            }
                        },
                        1000
                    )
                },
                {
                    Log.e(this::class.java.name, "error: ", it)
                    Sentry.capture(it)
                }
            )
    }

    @SuppressLint("CheckResult")
    fun refreshAccessToken(context: Context, onRefreshed: () -> Unit) {
        // Falls back to a fixed version string when the package info cannot be read.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        // Any failure while building the client leaves api null, and then no request is made and
        // onRefreshed is never called.
        val api = try {
            val client = BaseClient(versionName, context.getString(R.string.app_name)).getClient()
            Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl("https://app.backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(AuthApi::class.java)
        } catch (e: Exception) {
            null
        }
        // retry(5) resubscribes up to five times after failures, so at most six refresh requests
        // are made. Only the access token is replaced; the stored refresh token stays as it was.
        api?.let { authApi ->
            authApi.refresh(RefreshBodyModel(Session.userId, refreshToken))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(5)
                .subscribe({ accessModel ->
                    accessToken = accessModel.accessToken
                    AccountManagerUtil.setAuthToken(
                        context,
                        userId ?: "",
                        accessModel.accessToken ?: ""
                    )
                    // Runs on the main thread and only after a successful refresh; errors go to
                    // handleNetworkError instead.
                    onRefreshed.invoke()
                }, { throwable ->
                    throwable.handleNetworkError(context, {})
                })
        }
    }

    // ---------------------------------------------------------------------------------------------
    fun createAccountFromSession(context: Context) {
        // Null session values are passed as empty strings.
        AccountManagerUtil.createAccount(context, userId ?: "", accessToken ?: "", refreshToken ?: "")
    }

    // ---------------------------------------------------------------------------------------------
    // States
    enum class State(val value: Int) {
        /**
         * These ints are what stateRaw persists, and 0 is its default, so a fresh install reads as
         * Inactive. Renumbering them would change how stored sessions are read.
         */
        Inactive(0),
        Active(1),
        LoggedIn(2),
        Anonymous(3);

        companion object
    }

    /**
     * PublishSubjects do not replay, so subscribers only get values emitted after they subscribe.
     */
    val mPaymentStatePublisher = PublishSubject.create<PaymentState>()

    val mAvatarPublisher = PublishSubject.create<String>()
    val mFinishPublisher = PublishSubject.create<Boolean>()
}
