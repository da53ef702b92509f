/*
 * Keeps the signed-in user's local action queue in sync with the backend and refreshes voucher and
 * account data. afterLoginInitialize reassigns or deletes queued Realm rows by user, then starts a
 * one-minute loop. Each tick posts the queue through sendUserQueueObservable, clears it after a
 * response with a body, and reloads data through loadUserVouchersData. That load chains a vouchers
 * request, Realm updates and payment state, then an account request handled by UserAccountLoader.
 * canSendQueue is shared with UserAccountLoader: the load pauses sending, and a finished or failed
 * voucher request resumes it.
 */
package cz.raldaria.eventmobile.server.manager.queue

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.payment.PaymentState
import cz.raldaria.eventmobile.model.realm.UserQueue
import cz.raldaria.eventmobile.model.repository.UserQueueRepository
import cz.raldaria.eventmobile.model.repository.VoucherFavouriteRepository
import cz.raldaria.eventmobile.model.repository.VoucherUseRepository
import cz.raldaria.eventmobile.model.repository.VoucherVisitedRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.preferences.Session
import cz.raldaria.eventmobile.server.api.burda.UserApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager
import cz.raldaria.eventmobile.server.model.user.UserInfoModel
import cz.raldaria.eventmobile.server.model.user.UserPatchModelBase

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** User's functions controller */
object UserDataManager {
    /**
     * Subscription of the periodic send loop; afterLoginInitialize replaces it on each call.
     */
    @JvmField
    var mDisposable: Disposable? = null

    // can send queue to server periodically
    @JvmField
    var canSendQueue: Boolean = true

    // highest queue row id that the last post carried (0 when nothing was posted); rows queued
    // while it was in flight have higher ids and stay for the next one
    @JvmField
    var sentQueueMaxId: Int = 0

    /**
     * Call on app start for initialize userQueue object in app
     *
     * @param context activity context to get resources (strings)
     */
    fun afterLoginInitialize(context: Context) {
        // id account changed fill all userQueues with new Id
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Rows queued with no owner are claimed by the current user first, so the delete
                // below keeps them.
                realm
                        .where(UserQueue::class.java)
                        .isNull("user")
                        .findAll()
                        .forEach { userQueue ->
                            userQueue.user = Session.userId
                        }
                // Rows owned by any other user are dropped, so a previous account's actions are
                // never posted with this session.
                realm
                        .where(UserQueue::class.java)
                        .notEqualTo("user", Session.userId)
                        .findAll()
                        .deleteAllFromRealm()
            }
        }

        // Disposing the old subscription keeps repeated calls from running two timers side by
        // side.
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable?.dispose()
        }
        mDisposable = null
        // The first tick fires after one minute, then one fires every minute.
        mDisposable = Observable.interval(60000, 60000,
                TimeUnit.MILLISECONDS,
                Schedulers.computation())
                .flatMap { sendUserQueueObservable(context) }
                .flatMap { response ->
                    if (response.isSuccessful && response.body() != null) {
                        // Only the rows that were sent are removed; a failed response, or no
                        // request (offline, paused), leaves them for the next tick.
                        Log.i(UserDataManager::class.java.name, "UserQueue sent")
                        // A skipped send (offline, empty queue, paused) returns a success with a
                        // null body, so this branch is not taken.
                        Realm.getDefaultInstance().use { realm ->
                            UserQueueRepository.removeAll(realm)
                        }
                    }
                    // Voucher data is reloaded on every tick, whatever the send result; without a
                    // session there is none to load.
                    loadUserVouchersData(context) ?: Observable.empty()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }
                        , { error ->
                    Log.e(AggregateManager::class.java.name, "Error processing sending UserQueue!", error)
                    // An error ends the interval stream, so sending only starts again when
                    // afterLoginInitialize is called again.
                    Log.e(AggregateManager::class.java.name, error.message ?: "no message")
                }
                        , {}, {})
    }

    /**
     * Load information about user vouchers
     *
     * @param context activity context
     * @return observable of user data
     */
    fun loadUserVouchersData(context: Context): Observable<UserInfoModel>? {
        // Without an access token there is nothing to load, and callers get null.
        val accessToken = Session.accessToken ?: return null

        // The app version is passed to BaseClient; if the package lookup fails, the fixed fallback
        // is used instead.
        val versionNumber: String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        // Any failure while building the client yields null, and the safe calls below then make
        // the method return null.
        val userApi: UserApi? = try {
            val appName = context.getString(R.string.app_name)
            val service = BaseClient(versionNumber, appName)
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://api.backend.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(service.getClient())
                    .build()
            retrofit.create(UserApi::class.java)
        } catch (e: Exception) {
            null
        }

        // While this request is subscribed, sendUserQueueObservable takes its skip path because
        // canSendQueue is false.
        return userApi?.myVouchers(AppData.eventId, accessToken)
                ?.doOnSubscribe { this.canSendQueue = false }
                // A failed load re-enables queue sending, as UserAccountLoader does after a good one.
                ?.doOnError { this.canSendQueue = true }
                ?.flatMap { vouchers ->

                    Realm
                            .getDefaultInstance()
                            .use { realm ->
                                VoucherFavouriteRepository.fetchFavourites(realm, vouchers.likes)
                                // Each repository's publisher is notified right after its fetch
                                // call returns, so listeners re-read after the update.
                                VoucherFavouriteRepository.favouritePublisher.onNext(Pair(-1, true))

                                VoucherVisitedRepository.fetchVisits(realm, vouchers.visits)
                                VoucherVisitedRepository.visitedPublisher.onNext(Pair(-1, true))

                                VoucherUseRepository.fetchUses(realm, vouchers.vouchers)
                                VoucherUseRepository.usedPublisher.onNext(Pair(-1, true))
                            }

                    // The server's payment value is matched against each PaymentState type; a
                    // missing or unknown value falls back to NOT_PAID.
                    Session.setPayment(PaymentState.values().firstOrNull { it.type == vouchers.paymentState }
                            ?: PaymentState.NOT_PAID, true)

                    // A second client is built with the same settings as the first, inside the
                    // flatMap.
                    val versionNumber1: String = try {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        "0.1.0"
                    }
                    val userApi1: UserApi? = try {
                        val appName = context.getString(R.string.app_name)
                        val service = BaseClient(versionNumber1, appName)
                        val retrofit = Retrofit.Builder()
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .baseUrl("https://api.backend.example")
                                .addConverterFactory(GsonConverterFactory.create())
                                .client(service.getClient())
                                .build()
                        retrofit.create(UserApi::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    // If this client failed to build or the token has been cleared by now, the !!
                    // throws inside the mapper, and Rx delivers it as an error of the returned
                    // observable.
                    userApi1!!.info(Session.accessToken!!)
                            .flatMap(UserAccountLoader)
                }
    }

    /**
     * Send user data change (language & location)
     *
     * @param context activity context
     * @return response from server
     */
    fun sendUserDataChange(context: Context, terms: UserInfoModel.UserInfoTerms?): Observable<UserInfoModel>? {
        // Logged-out users get null and no request is made.
        if (!Session.isLoggedIn) return null
        val language = AppData.language
        val location = AppData.location
        // The first two patch fields stay null; only language, location and terms are sent, with
        // terms taken from AppData when the argument is null.
        val userPatchModel = UserPatchModelBase(
                null,
                null,
                language,
                location,
                terms ?: AppData.getTerms()
        )

        // A logged-in session without a token also yields null.
        val accessToken = Session.accessToken ?: return null

        val versionNumber: String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        val userApi: UserApi? = try {
            val appName = context.getString(R.string.app_name)
            val service = BaseClient(versionNumber, appName)
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://api.backend.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(service.getClient())
                    .build()
            retrofit.create(UserApi::class.java)
        } catch (e: Exception) {
            null
        }
        // The result is null when the client could not be built.
        return userApi?.editUser(accessToken, userPatchModel)
    }

    /**
     * Sending user queue to server
     *
     * @param context activity context
     * @return Observable with response from server
     */
    fun sendUserQueueObservable(context: Context): Observable<Response<ResponseBody>> {
        // This Realm instance is closed on both paths before the network call.
        val realm = Realm.getDefaultInstance()

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = activeNetwork != null && activeNetwork.isConnected

        // Any of three conditions skips the post: no active network, an empty queue, or sending
        // paused by a voucher load.
        if (!isConnected || realm.where(UserQueue::class.java).findAll().size == 0 || !canSendQueue) {
            realm.close()
            // Zero marks that this tick posted nothing.
            sentQueueMaxId = 0
            // A success with a null body lets the caller run its voucher reload, while its body
            // check prevents any removal.
            val response = Response.success<ResponseBody>(null)
            return Observable.just(response)
        }

        Log.i(UserDataManager::class.java.name, "Starting to send UserQueue")
        // Only types that have rows get a key, so with no favourites the map holds just "visited".
        val userData = HashMap<String, Array<UserQueue>>()
        val userQueue = UserQueue.findAll(realm, UserQueue.Type.VISITED)
        val userQueueLikes = UserQueue.findAll(realm, UserQueue.Type.FAVORITE)
        if (!userQueue.isEmpty())
            // copyFromRealm makes unmanaged copies, which can still be serialized after the Realm
            // is closed below.
            userData["visited"] = realm.copyFromRealm(userQueue).toTypedArray()
        if (!userQueueLikes.isEmpty())
            userData["likes"] = realm.copyFromRealm(userQueueLikes).toTypedArray()
        // The cut-off is the next key minus one; for example, a next key of 8 stores 7.
        sentQueueMaxId = UserQueue.getNextKey(realm) - 1
        realm.close()

        // Fields without an Expose annotation are skipped by default, but UserQueue objects go
        // through this serializer, which writes only id, date and state, with null for any missing
        // value.
        val gson = GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(UserQueue::class.java, JsonSerializer<UserQueue> { src, _, _ ->
                    val result = JsonObject()
                    result.add("id", if (src.voucherId == null) JsonNull.INSTANCE else JsonPrimitive(src.voucherId))
                    result.add("date", if (src.created == null) JsonNull.INSTANCE else JsonPrimitive(
                            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").print(DateTime(src.created!!.time))))
                    // The state is sent as its enum constant name.
                    result.add("state", if (src.state == null) JsonNull.INSTANCE else JsonPrimitive(src.state!!.name))
                    result
                })
                .create()


        val versionNumber: String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }
        val userApi: UserApi? = try {
            val appName = context.getString(R.string.app_name)
            val service = BaseClient(versionNumber, appName)
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://api.backend.example")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(service.getClient())
                    .build()
            retrofit.create(UserApi::class.java)
        } catch (e: Exception) {
            null
        }
        // A null client or token throws here; within the interval's flatMap that becomes a stream
        // error.
        return userApi!!.postDataMeObservable(AppData.eventId, Session.accessToken!!, userData)
    }
}
