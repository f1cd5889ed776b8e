/*
 * Registers this install as a client with the config server, then reports IDs and fetches remote
 * config, all through queued Retrofit calls whose callbacks update the shared SdkSettings
 * singleton. After a successful createClient, each of the two ID lookups it starts ends in a
 * handler that stores the value and calls patchClient. Successful patch replies go on to
 * saveCampaign. Per-type pending and dirty flags and the configRequestInFlight flag carry state
 * between these asynchronous steps.
 */
package app.dora;

import android.content.Context;

import androidx.annotation.NonNull;

import app.sync.SdkSettings;
import com.android.installreferrer.api.InstallReferrerClient;
import com.calldorado.telmefen.sdk.DoraSDK;
import com.calldorado.telmefen.sdk.network.ConfigNetworkAPI;
import app.network.NetworkHolder;
import models.request.ClientPatch;
import models.request.InitRequest;
import models.response.CampaignModel;
import models.response.ClientResponse;
import models.response.ConfigResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public final class ClientRegistrar {
    /**
     * Names the ID a patch carries; the same value keys the pending, dirty and stored-value
     * entries in SdkSettings.
     */
    public enum ClientIdType {
        REFERRER,
        ADVERTISER_ID,
        PLATFORM
    }



    /**
     * Queues a post of a new client built from appContext and returns at once. A 2xx reply starts
     * ID collection and a config refresh, 409 leads to one more post, and 5xx or a network failure
     * schedules a retry. Any other code, such as 404, ends the attempt with nothing further done.
     */
    public static void createClient(final Context appContext) {
        final SdkSettings settings = SdkSettings.INSTANCE;
        final String clientId = settings.clientId;

        ConfigNetworkAPI configAPI = NetworkHolder.INSTANCE.configApi;
        final InitRequest clientModel = new InitRequest(appContext);

        Timber.d("postNewClient: client model = %s", clientModel);

        configAPI.postNewClient(clientId, clientModel).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                Timber.d("onResponse: postNewClient response code = " + response.code()
                        + ", message = " + response.message());

                if (response.isSuccessful()) {
                    settings.onClientCreated();

                    // Both IDs are marked pending before their lookups start; a handler clears the
                    // flag only when a value actually arrives.
                    settings.setIdPending(ClientIdType.REFERRER, true);
                    settings.setIdPending(ClientIdType.ADVERTISER_ID, true);

                    Timber.d("onResponse: successfully created a new client");
                    InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(appContext).build();
                    DoraHelper.ClientIdListener referrerListener = new ReferrerHandler();
                    referrerClient.startConnection(new InstallReferrerListener(referrerClient, referrerListener));
                    DoraHelper.ClientIdListener advertisingIdListener = new AdvertisingIdHandler();
                    DoraHelper.fetchAdvertisingId(appContext, advertisingIdListener);

                    // The config refresh starts alongside the ID lookups and does not wait for
                    // their patches.
                    refreshConfig();

                    return;
                }

                // Conflict: the client is created again, but only once
                if (response.code() == 409) {
                    settings.onClientConflict();
                    // Trace: the first 409 finds conflictHandled false, queues a second post and
                    // sets the flag right after queuing, before that post can answer. If the
                    // second post also returns 409, onClientConflict still runs, but the flag
                    // stops a third post.
                    if (!settings.conflictHandled) {
                        createClient(appContext);
                        settings.conflictHandled = true;
                    }
                } else if (response.code() >= 500) {
                    settings.scheduleClientRetry();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Timber.d("onFailure: Failed to create new client: %s", t.getMessage());
                settings.scheduleClientRetry();
            }
        });
    }


    /**
     * Sends one ID to the server. The body always carries the client key, and only the
     * field for idType is added to it.
     */
    public static void patchClient(final ClientIdType idType) {
        final SdkSettings settings = SdkSettings.INSTANCE;
        String clientId = settings.clientId;
        String clientKey = settings.clientKey;

        ConfigNetworkAPI configAPI = NetworkHolder.INSTANCE.configApi;

        ClientPatch patchBody = new ClientPatch(clientKey);

        // The PLATFORM body takes settings.platformModel rather than the stored ID value, so
        // setIdValue for PLATFORM has no effect on what is sent.
        switch (idType) {
            case REFERRER:
                patchBody.setReferral(settings.getIdValue(ClientIdType.REFERRER));
                break;
            case ADVERTISER_ID:
                patchBody.setAdvertiserId(settings.getIdValue(ClientIdType.ADVERTISER_ID));
                break;
            case PLATFORM:
                patchBody.setPlatformModel(settings.platformModel);
                break;
        }

        configAPI.patchClient(clientId, patchBody).enqueue(new Callback<ClientResponse>() {
            @Override
            public void onResponse(
                    @NonNull Call<ClientResponse> call,
                    @NonNull Response<ClientResponse> response) {

                Timber.d("onResponse: Patch response = %s", response);

                // The dirty flag is cleared only on a 2xx reply; any other code, or a network
                // failure, keeps the ID marked as not accepted by the server.
                if (response.isSuccessful()) {
                    settings.setIdDirty(idType, false);
                    saveCampaign(response);
                } else {
                    settings.setIdDirty(idType, true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ClientResponse> call, @NonNull Throwable t) {
                Timber.d("onResponse: Patch failed: %s", t.getMessage());
                settings.setIdDirty(idType, true);
            }
        });
    }


    /**
     * Fetches the latest config for the locally held config version and allows at most one request
     * at a time through configRequestInFlight.
     */
    public static void refreshConfig() {
        final SdkSettings settings = SdkSettings.INSTANCE;
        // Update the last request time
        settings.updateLastRequestTime(System.currentTimeMillis());

        // The request time is recorded before this check, so a call skipped because another
        // request is running still updates it.
        if (settings.configRequestInFlight) {
            return;
        }
        // The flag is set before queuing and cleared in both callbacks, so any reply or failure
        // allows the next refresh.
        settings.configRequestInFlight = true;

        String clientId = settings.clientId;
        String clientKey = settings.clientKey;
        String configVersion = settings.localConfigVersion;
        String appKey = settings.appKey;

        ConfigNetworkAPI configAPI = NetworkHolder.INSTANCE.configApi;

        configAPI.getLatestConfig(clientId, clientKey, configVersion, appKey)
                .enqueue(new Callback<ConfigResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<ConfigResponse> call,
                            @NonNull Response<ConfigResponse> response) {

                        // A 204 counts as successful but carries no config, so it is skipped: 200
                        // saves the config, while 204, 304 or 500 save nothing.
                        if (response.isSuccessful() && response.code() != 204) {
                            DoraHelper.saveRemoteConfig(response);
                        }
                        settings.configRequestInFlight = false;
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<ConfigResponse> call,
                            @NonNull Throwable t) {

                        settings.configRequestInFlight = false;
                    }
                });
    }


    /**
     * Returns with nothing changed if the body, its campaign model or the name is null, or if the
     * name is empty. Otherwise it saves the name in memory and in shared preferences, where apply
     * writes it in the background.
     */
    public static void saveCampaign(Response<ClientResponse> response) {
        ClientResponse body = response.body();

        if (body == null) return;

        CampaignModel campaignModel = body.getPatchModel();

        if (campaignModel == null) return;

        String campaignName = campaignModel.getCampaign();

        if (campaignName == null || campaignName.isEmpty()) return;

        SdkSettings settings = SdkSettings.INSTANCE;
        DoraSDK.CampaignCallback oldCallback = settings.campaignCallback;
        settings.campaignName = campaignName;
        settings.sharedPreferences
                .edit()
                .putString("campaignName", campaignName)
                .apply();

        // The callback fires once with the first campaign name and is then cleared, so later names
        // only update the stored value.
        if (oldCallback != null) {
            oldCallback.onCampaignResponse(campaignName);
            settings.campaignCallback = null;
        }
    }
}
