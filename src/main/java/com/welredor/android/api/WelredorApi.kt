/*
 * Declares the Retrofit endpoints for one workspace: fetching its state-sync script as a raw body,
 * and posting a batch of events.
 */
package com.welredor.android.api

import com.welredor.android.engine.model.Event
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface WelredorApi {
    @GET("workspaces/{workspaceId}/state-sync")
    fun stateSyncScript(@Path("workspaceId") workspaceId: String): Single<ResponseBody>

    @POST("workspaces/{workspaceId}/events")
    fun publishEvents(@Path("workspaceId") workspaceId: String, @Body body: EventsBody): Completable
}

/**
 * Sent as the JSON body of publishEvents, carrying welredorId and the events in list order.
 */
internal data class EventsBody(val welredorId: String, val events: List<Event>)
