/*
 * Downloads the event's aggregate from the server and saves it into the local repositories. All
 * progress is reported through one PublishSubject. getAggregate asks for data newer than the
 * stored generation date and gets it either inline or by streaming a cache link into a file that
 * ProcessFileSubscriber parses. processAggregateData then saves it in four chained stages, each
 * started only after every task of the previous stage has finished. Counters and flags live in
 * this singleton, so start resets them before a run, and mContext must be set before any call. A
 * run repeats itself while the server time is later than the stored generation date.
 */
package cz.raldaria.eventmobile.server.manager.aggregate

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import cz.raldaria.eventmobile.activity.voucher.VouchersActivity
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.exception.EventIdMismatchException
import cz.raldaria.eventmobile.model.RealmPrimitiveArrayDeserializer
import cz.raldaria.eventmobile.model.repository.ShopRepository
import cz.raldaria.eventmobile.model.repository.VoucherCategoryRepository
import cz.raldaria.eventmobile.model.repository.VoucherRepository
import cz.raldaria.eventmobile.preferences.AppData
import cz.raldaria.eventmobile.server.api.burda.AggregateApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.model.AggregateData
import cz.raldaria.eventmobile.server.model.VoucherData
import cz.raldaria.eventmobile.server.progress.OnAttachmentDownloadListener
import cz.raldaria.eventmobile.util.BuildUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.sentry.Sentry
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlin.math.min
import kotlin.math.pow
import okhttp3.ResponseBody
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.AggregateDataSaveCallable

@SuppressLint("StaticFieldLeak")
object AggregateManager {

    /**
     * Initialized is only the default state of AggregateManagerListener; the shown code publishes
     * Processing, Success and Error.
     */
    enum class AggregateState {
        Initialized,
        Processing,
        Success,
        Error
    }

    /**
     * Event pushed through mProgressPublisher. text names a new phase, and events that only
     * announce a phase carry progress 0f. On the first pass progress is an absolute value from 0
     * to 10 + aggregateProcessProgressRatio + 20. throwable is set only together with Error.
     */
    data class AggregateManagerListener(val text: String? = null, val state: AggregateState = AggregateState.Initialized, val progress: Float = 0f, val throwable: Throwable? = null)

    /**
     * Share of the progress scale given to saving, split into three integer thirds for data, shops
     * and vouchers. With 60, 60 / 3 = 20; with 50, integer division gives 16, so the thirds do not
     * add up exactly.
     */
    private var aggregateProcessProgressRatio = 60

    /**
     * Subscribers receive only the events emitted after they subscribe; earlier events are not
     * replayed.
     */
    val mProgressPublisher = PublishSubject.create<AggregateManagerListener>()
    /**
     * Used for string resources, the files directory and package info, and asserted non-null at
     * every use.
     */
    var mContext: Context? = null

    /**
     * Resets the per-run counters so the next progress values are computed as a first pass. A fast
     * import gives a ratio of 50, so the final value is 10 + 50 + 20 = 80 instead of 90. The
     * stored generation date is kept, so the request uses whatever setGenerationDate stored.
     */
    fun start(fastImport: Boolean = false) {
        firstAggregateDone = false
        progressDone = 0f
        dataDone = 0f
        shopsDone = 0f
        vouchersDone = 0f
        aggregateProcessProgressRatio = if (fastImport) 50 else 60
        getAggregate()
    }

    /**
     * The string is sent with the request and replaced by each processed aggregate. The Date is
     * compared with the server time.
     */
    private var mGenerationDateString: String? = null
    private var mGenerationDate: Date? = null
    /**
     * Passed to ShopRepository.updateAll with each shop chunk.
     */
    var mLocation: Location? = null
    /**
     * Server time of the last response; a run repeats while it is later than mGenerationDate.
     */
    private var mServerDate: Date? = null
    /**
     * On the first pass it is set to fixed phase positions; on later passes it grows by one per
     * milestone.
     */
    private var progressDone = 0f
    /**
     * Public because ProcessFileSubscriber increments it; publishProcessingProgress divides it by
     * 9.
     */
    var dataDone = 0f
    /**
     * Callback counts divided by the shop and voucher list sizes to give a fraction from 0 to 1.
     */
    private var shopsDone = 0f
    private var vouchersDone = 0f
    /**
     * False until the first pass completes. Afterwards progress steps by one instead of jumping to
     * phase positions, and cache download percentages are no longer published.
     */
    private var firstAggregateDone = false

    /**
     * contentLength / 1024² truncated to whole MiB, e.g. 5,242,880 bytes gives 5.
     */
    private var totalFileSize = 0

    /**
     * Stores the date to request data after; a null string clears both fields. Returns this so it
     * can be chained with start.
     */
    fun setGenerationDate(generationDate: String?): AggregateManager {
        this.mGenerationDateString = generationDate
        mGenerationDate = if (generationDate == null) null else DateTime(generationDate).toDate()
        return this
    }

    // Streams the cached aggregate into "file.json" in the app's files directory
    private fun downloadFile(body: ResponseBody) {
        var count: Int
        val data = ByteArray(4096)
        val fileSize = body.contentLength()
        val bis = BufferedInputStream(body.source().inputStream(), 8192)
        val outputFile = File(mContext!!.filesDir, "file.json")
        val output = FileOutputStream(outputFile)
        var total = 0L
        val startTime = System.currentTimeMillis()
        var timeCount = 1
        // Reads in 4096-byte blocks until read returns -1 and writes each block before reading the
        // next. The file is overwritten, not appended to.
        count = bis.read(data)
        while (count != -1) {
            total += count.toLong()
            totalFileSize = (fileSize / 1024.0.pow(2.0)).toInt()
            val current = (total / 1024.0.pow(2.0))
            val progress = (100 * total / fileSize).toInt()
            val currentTime = System.currentTimeMillis() - startTime
            timeCount = if (currentTime > 1000 * timeCount) timeCount + 1 else timeCount
            output.write(data, 0, count)
            count = bis.read(data)
        }

        // Flushing before close puts every byte in the file before ProcessFileSubscriber opens it.
        output.flush()
        output.close()
        bis.close()

    }


    /**
     * Saves one aggregate in four chained stages and calls onFinish after the last one. onError
     * receives the first stage's failure. If a line before the stages throws, neither callback
     * runs, which is why getAggregate wraps this call in try.
     */
    private fun processAggregateData(data: AggregateData, onFinish: () -> Unit, onError: (Throwable) -> Unit) {
        Log.i(AggregateManager::class.java.name, "Starting to process data")

        // A null or empty maxValidity keeps the previous AppData.maxValidity; otherwise it is
        // stored as epoch milliseconds.
        data.maxValidity?.let {
            if (it.isNotEmpty()) {
                val maxValidity = DateTime(it).toDate()

                AppData.maxValidity = maxValidity.time
            }
        }
        // Adopts this aggregate's generation date. getAggregate compares the server time with it
        // and, on a repeat pass, requests data after it.
        mGenerationDateString = data.generationDate
        mGenerationDate = if (data.generationDate == null) null else DateTime(data.generationDate).toDate()
        Log.i(AggregateManager::class.java.name, "Generation time: ${mGenerationDate!!.time}")
        val baseScreen = data.baseScreen
        // Without baseScreen the homepage settings stay as they were; a null value is stored as 0.
        if (baseScreen != null) {
            AppData.homepageHandlerType = baseScreen.type
            AppData.homepageHandlerValue = baseScreen.value ?: 0
        }

        mProgressPublisher.onNext(AggregateManagerListener(text = mContext!!.getString(R.string.title_saving_data), state = AggregateState.Processing, progress = 0f))
        val firstPartExecutor = mutableListOf<Observable<Unit>>()
        // Eight AggregateDataSaveCallable tasks, one for each section index from 0 to 7.
        // fromCallable runs its callable on subscription, and only the zip is moved to a
        // computation thread, so the sections run one after another on that thread. zip emits once
        // after all have produced Unit and fails on the first error.
        for (section in 0..7) firstPartExecutor += Observable.fromCallable(AggregateDataSaveCallable(section, data))
        // On later passes each stage start adds one to progress instead of moving it to a phase
        // position.
        if (firstAggregateDone) {
            mProgressPublisher.onNext(AggregateManagerListener(state = AggregateState.Processing, progress = ++progressDone))
        }

        // The zipper ignores its inputs; its single emission only signals that every task
        // finished.
        Observable.zip(firstPartExecutor, {}).observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).subscribe({
            Log.i(AggregateManager::class.java.name, "First aggregate part added!")
            mProgressPublisher.onNext(AggregateManagerListener(text = mContext!!.getString(R.string.title_saving_shops), state = AggregateState.Processing, progress = 0f))

            val secondPartExecutor = mutableListOf<Observable<Unit>>()
            val shopsSize = data.shops.size
            // Shops are saved in chunks of 1000
            for (i in 0..(shopsSize / 1000 + 1)) {
                secondPartExecutor.add(Observable.fromCallable {
                    val from = i * 1000
                    // from and to are inclusive indices, with to capped at shopsSize - 1, e.g.
                    // 2500 shops give 0-999, 1000-1999 and 2000-2499.
                    val to = min((i + 1) * 1000, shopsSize) - 1
                    // The callback runs per saved shop. shopsDone counts across all chunks, and
                    // progress is published whenever partProgress is a multiple of 10.
                    ShopRepository.updateAll(from, to, data.shops, mLocation) { partProgress ->
                        shopsDone++
                        val progress = shopsDone / shopsSize

                        if (partProgress % 10 == 0) {
                            publishShopsProgress(progress)
                        }
                    }
                })
            }
            Observable.zip(secondPartExecutor, {}).observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).subscribe({
                publishShopsProgress(1f)
                Log.i(AggregateManager::class.java.name, "Shops added!")
                val thirdPartExecutor = mutableListOf<Observable<Unit>>()
                // Shop and category relations are built only after every shop chunk is saved. They
                // share one zip with the voucher save.
                thirdPartExecutor += Observable.fromCallable { ShopRepository.updateShopRelations() }
                thirdPartExecutor += Observable.fromCallable { ShopRepository.updateCategoryRelations() }
                thirdPartExecutor += Observable.fromCallable {
                    // On the first pass voucher progress fills the third part: ratio / 3 *
                    // fraction + (ratio * 2 / 3 + 10). For example, ratio 60 with half the
                    // vouchers done gives 20 * 0.5 + 50 = 60.
                    VoucherRepository.updateAll(data.vouchers) { partProgress ->
                        vouchersDone++
                        val progress = (vouchersDone / data.vouchers.size)
                        if (partProgress % 10 == 0) {
                            if (!firstAggregateDone) {
                                progressDone = (aggregateProcessProgressRatio / 3 * progress + (aggregateProcessProgressRatio * 2f / 3 + 10))
                                publishCurrentProgress()
                            } else if (progress == 1.0f) {
                                progressDone++
                                publishCurrentProgress()
                            }
                        }
                    }
                }

                mProgressPublisher.onNext(AggregateManagerListener(text = mContext!!.getString(R.string.title_saving_vouchers), state = AggregateState.Processing, progress = 0f))
                Observable.zip(thirdPartExecutor, {}).observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).subscribe({
                    // The first pass pins progress to the end of the saving range, which is 10 +
                    // 60 = 70 for the default ratio.
                    if (!firstAggregateDone) {
                        progressDone = (10 + aggregateProcessProgressRatio).toFloat()
                        publishCurrentProgress()
                    } else {
                        progressDone++
                        publishCurrentProgress()
                    }

                    val fourPartExecutor = mutableListOf<Observable<Unit>>()
                    mProgressPublisher.onNext(AggregateManagerListener(text = mContext!!.getString(R.string.title_saving_relations), state = AggregateState.Processing, progress = 0f))
                    fourPartExecutor += Observable.fromCallable {
                        // Runs only after vouchers and shop relations have been saved.
                        VoucherCategoryRepository.updateVoucherRelations()
                    }
                    Observable.zip(fourPartExecutor, {}).observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).subscribe({
                        Log.i(AggregateManager::class.java.name, "Relations added!")
                        // lastUpdate is written only after every stage has succeeded, so a failed
                        // save leaves the previous value.
                        AppData.lastUpdate = mGenerationDateString
                        onFinish()
                    }, { error ->
                        Log.e(AggregateManager::class.java.name, "Make relations part error!", error)
                        onError(error)
                    })
                }, { error ->
                    Log.e(AggregateManager::class.java.name, "Vouchers part error!", error)
                    onError(error)
                })
            }, { error ->
                Log.e(AggregateManager::class.java.name, "Shops part error!", error)
                onError(error)
            })
        }, { error ->
            Log.e(AggregateManager::class.java.name, "First aggregate part error!", error)
            onError(error)
        })
    }

    /**
     * The first pass maps the shop fraction into the second third: ratio / 3 * progress + ratio /
     * 3 + 10. For example, ratio 60 and progress 0.25 give 20 * 0.25 + 30 = 35. Later passes add
     * one only when the fraction is exactly 1, as in the call made after all chunks finish.
     */
    private fun publishShopsProgress(progress: Float) {
        if (!firstAggregateDone) {
            progressDone = (aggregateProcessProgressRatio / 3 * progress + (aggregateProcessProgressRatio / 3 + 10))
            publishCurrentProgress()
        } else if (progress == 1.0f) {
            progressDone++
            publishCurrentProgress()
        }
    }

    /**
     * Records whether the saved vouchers have shops in the CZE and SVK filters. This happens
     * before Success is published, so listeners see the flags already set.
     */
    private fun publishSuccess() {
        val hasCzVoucherShops = VoucherRepository.hasAnyVoucherShopsByCountry(VouchersActivity.FilterContainer.Country.CZE)
        AppData.hasCzShops = hasCzVoucherShops

        val hasSvkVoucherShops = VoucherRepository.hasAnyVoucherShopsByCountry(VouchersActivity.FilterContainer.Country.SVK)
        AppData.hasSvkShops = hasSvkVoucherShops

        mProgressPublisher.onNext(AggregateManagerListener(state = AggregateState.Success))
    }

    /**
     * Runs one fetch-and-save pass and calls itself again while the server is still ahead. Only
     * the per-item counters are reset here, so progressDone and firstAggregateDone carry over
     * between recursive passes.
     */
    @SuppressLint("CheckResult")
    fun getAggregate() {
        dataDone = 0f
        shopsDone = 0f
        vouchersDone = 0f
        // Registers the same two adapters as ProcessFileSubscriber, so inline and file-based
        // aggregates are parsed alike.
        val gson = GsonBuilder().registerTypeAdapter(object : TypeToken<String>() {}.type, RealmPrimitiveArrayDeserializer()).registerTypeAdapter(VoucherData.VoucherOrder::class.java, VoucherData.VoucherOrder.Deserializer()).create()

        // If the package is not found, "0.1.0" is passed to BaseClient as the version.
        val currentVersion = try {
            mContext!!.packageManager.getPackageInfo(mContext!!.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }

        var api: AggregateApi? = null

        // Any exception while building the client leaves api null. That is reported as a
        // not-connected Error, and the pass ends without calling the server.
        try {
            val baseClient = BaseClient(currentVersion, mContext!!.getString(R.string.app_name))
            val client = baseClient.getClient()
            api = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl("https://app.example")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build()
                    .create(AggregateApi::class.java)
        } catch (e: Exception) {

        }
        if (api == null) {
            val error = Throwable(mContext!!.getString(R.string.error_not_connected))
            mProgressPublisher.onNext(AggregateManagerListener(state = AggregateState.Error, throwable = error))
            return
        }

        // The brand is sent with ".stage" removed, together with the stored generation date;
        // subscribing first announces the download phase.
        api.getAggregate(BuildUtil.getBrand().replace(".stage", ""), mGenerationDateString).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).doOnSubscribe {
            mProgressPublisher.onNext(AggregateManagerListener(text = mContext!!.getString(R.string.title_progress_downloading), state = AggregateState.Processing, progress = 0f))
        }.flatMap { aggregate ->

            if (AppData.eventId != 0 && aggregate.event != AppData.eventId) throw EventIdMismatchException(aggregate.event)
            // Reached only when the stored eventId is 0 or equals the response's event; otherwise
            // EventIdMismatchException goes to the error handler. The first response therefore
            // fixes the event.
            AppData.eventId = aggregate.event

            // A null serverTime leaves mServerDate null, which is treated below as nothing new.
            mServerDate = if (aggregate.serverTime == null) null else DateTime(aggregate.serverTime).toDate()


            // A missing server time, or one equal to the stored generation date, means nothing
            // new, so an empty AggregateData is passed on instead of data.
            if (mServerDate == null || (mGenerationDate != null && mGenerationDate!!.time == mServerDate?.time)) Observable.just(AggregateData()) else {
                val aggregateData = aggregate.data
                val cacheLink = aggregate.cacheLink

                Observable.create<AggregateData> { subscriber ->
                    when {
                        // Inline data takes precedence over the cache link. With neither, the pass
                        // fails with "Cache link is null".
                        aggregateData != null -> {
                            subscriber.onNext(aggregateData)
                            subscriber.onComplete()
                        }
                        cacheLink != null -> {

                            var api: AggregateApi? = null

                            try {
                                // During the first pass the file download fills progress from 0 to
                                // 10, e.g. 40 percent publishes 4.
                                val progressListener = object : OnAttachmentDownloadListener {
                                    override fun onAttachmentDownloadUpdate(percent: Int) {
                                        if (!firstAggregateDone) {
                                            mProgressPublisher.onNext(AggregateManagerListener(state = AggregateState.Processing, progress = (10 * (percent / 100f))))
                                        }
                                    }
                                }
                                val baseClient = BaseClient(currentVersion, mContext!!.getString(R.string.app_name))
                                val client = baseClient.getClient(progressListener)
                                // This client carries the progress listener and uses plain Gson,
                                // because the cached response body is written to a file rather
                                // than parsed here.
                                api = Retrofit.Builder()
                                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                        .baseUrl("https://app.example")
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .client(client)
                                        .build()
                                        .create(AggregateApi::class.java)
                            } catch (e: Exception) {
                            }
                            if (api != null) {

                                Log.e("cachelink", "is: $cacheLink")
                                // The nested subscription's result is forwarded to the outer
                                // emitter by hand, so every path ends in either onNext with
                                // onComplete or onError.
                                api!!.getAggregateCached(cacheLink).subscribe({
                                    try {
                                        it?.body()?.let { body ->
                                            Log.e("downloading", "file")
                                            downloadFile(body)
                                        }
                                        // The first pass sets progress to 10 without publishing
                                        // it; the next published value comes from
                                        // ProcessFileSubscriber.
                                        if (!firstAggregateDone) {
                                            progressDone = 10f
                                        } else {
                                            progressDone++
                                            publishCurrentProgress()
                                        }
                                        // ProcessFileSubscriber parses and deletes the file
                                        // written just above, so it is subscribed only after
                                        // downloadFile returns.
                                        Observable.create(ProcessFileSubscriber).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                                            Log.i(AggregateManager::class.java.name, "Got data from file")

                                            subscriber.onNext(it)
                                            subscriber.onComplete()
                                        }, {
                                            Log.i(AggregateManager::class.java.name, "Error in process file observable!")
                                            subscriber.onError(it)
                                            subscriber.onComplete()
                                        })

                                    } catch (e: Exception) {
                                        Log.i(AggregateManager::class.java.name, "Error in downloading file!")
                                        subscriber.onError(e)
                                        subscriber.onComplete()
                                    }
                                }, {
                                    Log.i(AggregateManager::class.java.name, "Error in download file!")
                                    subscriber.onError(it)
                                    subscriber.onComplete()
                                })
                            } else {
                                val error = Throwable(mContext!!.getString(R.string.error_not_connected))

                                subscriber.onError(error)
                                subscriber.onComplete()
                            }
                        }
                        else -> {
                            val error = Throwable("Cache link is null")
                            subscriber.onError(error)
                            subscriber.onComplete()
                        }
                    }
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            }
        }.flatMap { aggregate ->
            Observable.create<Boolean> { subscriber ->
                if (aggregate.generationDate != "") {
                    try {
                        // The callbacks from processAggregateData are turned into a single
                        // Boolean, which is true when data was saved.
                        processAggregateData(aggregate, {
                            subscriber.onNext(true)
                            subscriber.onComplete()
                        }, {
                            subscriber.onError(it)
                            subscriber.onComplete()
                        })
                    } catch (e: Exception) {
                        Log.i(AggregateManager::class.java.name, "Error processing data to realm!")
                        e.message?.also { message ->
                            Log.i(AggregateManager::class.java.name, "message: $message")
                        }
                        subscriber.onError(e)
                        subscriber.onComplete()
                    }
                } else {
                    // false is emitted for an aggregate whose generationDate is the empty string.
                    // Nothing is saved, and Success follows below.
                    subscriber.onNext(false)
                    subscriber.onComplete()
                }
            }
        }.subscribe({ generatedData ->

            if (!firstAggregateDone) {
                // The first pass pins progress to the end of saving. firstAggregateDone is set
                // only after this, so phase positions are used for one pass only.
                progressDone = 10f + aggregateProcessProgressRatio
                publishCurrentProgress()
            } else {
                progressDone++
                publishCurrentProgress()
            }

            firstAggregateDone = true

            // True only when processAggregateData ran, so mGenerationDate now holds the new
            // aggregate's date. If the server time is still later, another pass fetches the next
            // part. Otherwise progress goes to the end, e.g. 10 + 60 + 20 = 90, and Success is
            // published.
            if (generatedData) {
                //Data generated
                if (mServerDate != null && mGenerationDate != null && mServerDate!!.time > mGenerationDate!!.time) {
                    //Get new aggregate

                    getAggregate()
                } else {
                    progressDone = 10f + aggregateProcessProgressRatio + 20
                    publishCurrentProgress()
                    publishSuccess()
                }
            } else {
                //No new data
                progressDone = 10f + aggregateProcessProgressRatio + 20
                publishCurrentProgress()
                publishSuccess()
            }
        }, { error ->
            mProgressPublisher.onNext(AggregateManagerListener(state = AggregateState.Error, throwable = error))
            // Every error publishes Error, but only errors other than an event mismatch are sent
            // to Sentry and logged.
            if(error !is EventIdMismatchException) {
                Sentry.capture(error)
                Log.e(AggregateManager::class.java.name, "error", error)
            }
        })
    }

    /**
     * Publishes progressDone as it stands, so callers set it first.
     */
    fun publishCurrentProgress() {
        mProgressPublisher.onNext(AggregateManagerListener(state = AggregateState.Processing, progress = progressDone))
    }

    /**
     * Acts only on the first pass, moving progress within the first third by dataDone out of 9.
     * For example, ratio 60 and dataDone 1 give 10 + 20 / 9 ≈ 12.2.
     */
    fun publishProcessingProgress() {
        if (!firstAggregateDone) {
            val part = (aggregateProcessProgressRatio / 3).toFloat()
            progressDone = (10 + part * (dataDone / (9)))
            publishCurrentProgress()
        }
    }
}
