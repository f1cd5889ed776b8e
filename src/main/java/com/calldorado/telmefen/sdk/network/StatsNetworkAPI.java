/*
 * Posts one event batch to a URL chosen per call through @Url, with the API key in the x-api-key
 * header.
 */
package com.calldorado.telmefen.sdk.network;

import models.event.EventBatch;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface StatsNetworkAPI {

    @POST
    Call<Void> sendEvent(@Url String url, @Header("x-api-key") String headerValue, @Body EventBatch eventBatch);
}
