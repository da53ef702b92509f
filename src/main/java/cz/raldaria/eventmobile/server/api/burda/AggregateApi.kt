/*
 * Retrofit calls for an event bundle: one returns it parsed as Aggregate by bundle id, and
 * Retrofit leaves lastupdate out of the query when it is null.
 */
package cz.raldaria.eventmobile.server.api.burda

import cz.raldaria.eventmobile.server.model.Aggregate
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Eventovy bundl
 */
interface AggregateApi {

    /**
     * Vrati aktualni event bundle podle zadane udalosti
     */
    @GET("/events/{bundle}/aggregate")
    fun getAggregate(@Path("bundle") bundle: String, @Query("lastupdate") lastUpdate: String?): Observable<Aggregate>

    @Headers("Accept-Encoding: gzip, deflate")
    @Streaming
    @GET
    fun getAggregateCached(@Url url: String): Observable<Response<ResponseBody>>
}
