/*
 * Retrofit declarations for registering a client, patching its details and fetching its latest
 * config. Every call sends the API key in the x-api-key header.
 */
package com.calldorado.telmefen.sdk.network;

import models.request.ClientPatch;
import models.request.InitRequest;

import models.response.ClientResponse;
import models.response.ConfigResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ConfigNetworkAPI {

    @POST("/client")
    Call<Void> postNewClient(@Header("x-api-key") String headerValue, @Body InitRequest initRequest);

    @PATCH("/client")
    Call<ClientResponse> patchClient(@Header("x-api-key") String headerValue, @Body ClientPatch clientPatch);

    /**
     * The client key fills the path. currentkey and appkey go as query parameters, and Retrofit
     * leaves out a query parameter whose value is null.
     */
    @GET("/config/{CLIENT_KEY}")
    Call<ConfigResponse> getLatestConfig(@Header("x-api-key") String headerValue, @Path("CLIENT_KEY") String clientKey, @Query("currentkey") String currentkey, @Query("appkey") String appkey);
}
