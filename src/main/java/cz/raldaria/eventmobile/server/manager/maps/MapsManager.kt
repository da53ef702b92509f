/*
 * Fetches travel durations from the device location to a destination through the Google Maps
 * distance API and turns them into readable text. getDistance builds a fresh Retrofit client,
 * requests one travel mode and parses the JSON by hand into a total in seconds. loadTimes zips the
 * walking, driving and transit lookups, TimesMapper formats them through numSecondsToTime and
 * formatTime, and the two consumers hand the result or the failure to the caller's callbacks.
 */
package cz.raldaria.eventmobile.server.manager.maps

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import cz.raldaria.eventmobile.apetitpiknik.R
import cz.raldaria.eventmobile.common.enum_.MapMode
import cz.raldaria.eventmobile.server.api.maps.DistanceApi
import cz.raldaria.eventmobile.server.client.BaseClient
import cz.raldaria.eventmobile.server.model.maps.DistanceModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object MapsManager {

    // Map keys: 0 = days, 1 = hours, 2 = minutes, 3 = seconds
    internal fun formatTime(map: Map<Int, Int>): String {
        // Seconds are never shown, so any duration under one minute, such as 45 s, yields an empty
        // string.
        if(map[0] == 0 && map[1] == 0 && map[2] == 0)
            return ""
        // Days and hours each end in a space so the parts can be joined directly, which means 7200
        // s gives "2 h " with a trailing space.
        val days: String  = if(map[0] != 0) "${map[0]} d " else ""
        val hours: String = if(map[1] != 0) "${map[1]} h " else ""
        // With no whole minutes, none are printed. For example, 3725 s gives "1 h 2 min".
        val mins: String = if(map[2] != 0) "${map[2]} min" else ""

        return days + hours + mins
    }

    internal fun numSecondsToTime(secs: Long): Map<Int, Int> {

        // Each unit is the total in that unit minus what the larger unit covers: 90061 s gives 1
        // day, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute and 1 second, shown as "1 d 1 h 1 min".
        val days = TimeUnit.SECONDS.toDays(secs).toInt()
        val hours = (TimeUnit.SECONDS.toHours(secs) - days * 24).toInt()
        val mins = (TimeUnit.SECONDS.toMinutes(secs) - TimeUnit.SECONDS.toHours(secs) * 60).toInt()
        val sec = (TimeUnit.SECONDS.toSeconds(secs) - TimeUnit.SECONDS.toMinutes(secs) * 60).toInt()

        return mapOf(0 to days, 1 to hours, 2 to mins, 3 to sec)
    }

    /**
     * Parsing runs inside map, so a missing key or a non-numeric value throws, and the exception
     * reaches subscribers as an error.
     */
    fun getDistance(context: Context, lng: LatLng, location: Location, mode: MapMode): Observable<Long> {
        // The version name goes to BaseClient along with the app name, and "0.1.0" is used when
        // the package lookup fails.
        val ver = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.1.0"
        }

        val client = BaseClient(ver, context.getString(R.string.app_name)).getClient()

        val retrofit = Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl("https://maps.googleapis.com")
            .callFactory(client)
            .build()

        val distanceApi = retrofit.create(DistanceApi::class.java)

        // The origin is the device location and the destination is the given point, each formatted
        // as "latitude,longitude", and results are requested in Czech.
        val obs: Observable<Response<ResponseBody>> = distanceApi.getDistance(
            "${location.latitude},${location.longitude}",
            "${lng.latitude},${lng.longitude}",
            mode.mode,
            "cs-CZ",
            "YOUR_GOOGLE_MAPS_API_KEY"
        )

        // The request runs on the IO scheduler, while the parsing below and its emission run on
        // the Android main thread.
        return obs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                var distanceModel: DistanceModel? = null
                if(it.body() != null) {
                    val responseString = it.body()!!.string()
                    val jsonObj = JSONObject(responseString)

                    val rowsArray = jsonObj.getJSONArray("rows")
                    val rowList: MutableList<DistanceModel.Row> = mutableListOf()

                    for (i in 0 until rowsArray.length()) {
                        val elementsJSONArray = rowsArray.getJSONObject(i).getJSONArray("elements")
                        val distanceElementList = mutableListOf<DistanceModel.DistanceElement>()

                        for (k in 0 until elementsJSONArray.length()) {
                            val duration =
                                elementsJSONArray.getJSONObject(k).getJSONObject("duration")
                            val distance =
                                elementsJSONArray.getJSONObject(k).getJSONObject("distance")
                            // Each element must carry duration and distance objects, because
                            // getJSONObject throws when either is absent and that fails the whole
                            // stream.
                            val status = elementsJSONArray.getJSONObject(k).get("status")

                            val distanceM = DistanceModel.DistanceElement.Distance(
                                distance.get("text").toString(),
                                distance.get("value").toString().toLong()
                            )
                            val durationM = DistanceModel.DistanceElement.Duration(
                                duration.get("text").toString(),
                                duration.get("value").toString().toLong()
                            )

                            distanceElementList.add(
                                DistanceModel.DistanceElement(
                                    distanceM,
                                    durationM,
                                    status.toString()
                                )
                            )

                        }
                        rowList.add(DistanceModel.Row(distanceElementList))
                    }

                    distanceModel = DistanceModel(rows = rowList)
                }

                // A null body emits -1. Otherwise the result is the sum of every element's
                // duration value, starting from 0, so a single 600 s element for one origin and
                // one destination emits 600. Elements without a duration add nothing.
                var minSecs: Long = if(distanceModel != null) 0 else -1
                distanceModel?.also { dm ->
                    dm.rows.forEach {
                        it.elements.forEach {
                            minSecs += it.duration?.value ?: 0
                        }
                    }
                }
                minSecs
            }
    }

    /**
     * Loads the walking, driving and transit times together: the callback gets them formatted,
     * and the shortest in seconds.
     */
    fun loadTimes(context: Context, destination: LatLng, location: Location,
                  onDataLoaded: (String?, String?, String?, Long?) -> Unit, onLoadError: () -> Unit): Disposable =
        Observable.zip(
            listOf(MapMode.WALKING, MapMode.DRIVING, MapMode.TRANSIT).map { getDistance(context, destination, location, it) },
            TimesMapper
        ).subscribe(TimesSuccessConsumer(onDataLoaded), TimesErrorConsumer(onLoadError))

    /**
     * Holds the formatted walking, driving and transit strings, each null when its input was null,
     * and the smallest raw value in seconds.
     */
    class Times(val walking: String?, val driving: String?, val transit: String?, val minSecs: Long?)

}
