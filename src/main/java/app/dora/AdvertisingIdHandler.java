/*
 * Handles the result of the advertising ID lookup started after client creation: a ready ID is
 * stored in SdkSettings, marked not pending but dirty, and sent through patchClient, while an
 * unavailable ID is only marked pending again.
 */
package app.dora;

import app.sync.SdkSettings;

public final class AdvertisingIdHandler implements DoraHelper.ClientIdListener {
    public AdvertisingIdHandler() {
    }

    @Override
    public void onClientIdReady(ClientRegistrar.ClientIdType idType, String id) {
        SdkSettings settings = SdkSettings.INSTANCE;
        settings.setIdPending(idType, false);
        settings.setIdDirty(idType, true);
        settings.setIdValue(idType, id);

        ClientRegistrar.patchClient(idType);
    }

    @Override
    public void onClientIdUnavailable(ClientRegistrar.ClientIdType idType) {
        SdkSettings settings = SdkSettings.INSTANCE;
        settings.setIdPending(idType, true);
    }
}
