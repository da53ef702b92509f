/*
 * Reads the aggregate file written by AggregateManager.downloadFile and parses it with the same
 * Gson adapters as the direct request. It emits the result as one AggregateData. It announces the
 * processing phase first, then deletes the file and advances the shared dataDone counter before
 * handing the result on. mContext and the file must exist before subscription.
 */
package cz.raldaria.eventmobile.server.manager.aggregate

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.model.RealmPrimitiveArrayDeserializer
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager.AggregateManagerListener
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager.AggregateState
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager.dataDone
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager.mContext
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager.mProgressPublisher
import cz.raldaria.eventmobile.server.manager.aggregate.AggregateManager.publishProcessingProgress
import cz.raldaria.eventmobile.server.model.AggregateData
import cz.raldaria.eventmobile.server.model.VoucherData
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

object ProcessFileSubscriber : ObservableOnSubscribe<AggregateData> {

    override fun subscribe(subscriber: ObservableEmitter<AggregateData>) {
        mProgressPublisher.onNext(AggregateManagerListener(text = mContext!!.getString(R.string.title_processing_data), state = AggregateState.Processing))
        val file = File(mContext!!.filesDir, "file.json")
        val inputStream = FileInputStream(file)
        val inputStreamReader = InputStreamReader(inputStream)
        val gson = GsonBuilder().registerTypeAdapter(object : TypeToken<String>() {}.type, RealmPrimitiveArrayDeserializer()).registerTypeAdapter(VoucherData.VoucherOrder::class.java, VoucherData.VoucherOrder.Deserializer()).create()
        // A file that parses to null yields an empty AggregateData, since RxJava does not accept
        // null items.
        val aggregate = inputStreamReader.use { gson.fromJson(it, AggregateData::class.java) } ?: AggregateData()

        inputStream.close()
        inputStreamReader.close()

        // Removing the file once it is parsed means each download is read only once.
        file.delete()
        dataDone++
        publishProcessingProgress()
        subscriber.onNext(aggregate)
        subscriber.onComplete()
    }
}
