/*
 * Retrofit call to the Google Maps distance-matrix JSON endpoint: origin, destination, travel
 * mode, language and API key go out as query parameters, and the raw response and status come back
 * unparsed.
 */
package cz.raldaria.eventmobile.server.api.maps

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface DistanceApi {

    /**
     * Vrati vzdalenost bodu na mapach
     */
    @GET("/maps/api/distancematrix/json")
    fun getDistance(@Query("origins") user: String,
                    @Query("destinations") venue: String,
                    @Query("mode") mode: String,
                    @Query("language") language: String,
                    @Query("key") maps_api_key: String):
        Observable<Response<ResponseBody>>
}
