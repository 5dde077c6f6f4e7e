/*
 * Declares the Retrofit call that posts a user's properties and returns every property the API
 * then holds.
 */
package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface IdentifyApi {
    @POST("identify/{welredorId}/properties")
    fun setProperties(@Path("welredorId") welredorId: String, @Body body: SetPropertiesBody): Single<SetPropertiesResponse>
}
