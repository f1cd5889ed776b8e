package app.dora;

import app.sync.SdkSettings;

public final class ReferrerHandler implements DoraHelper.AdvertisingIdListener {
    public ReferrerHandler() {
    }

    @Override
    public void onAdvertiserIdReady(ClientRegistrar.ClientIdType idType, String id) {
        SdkSettings settings = SdkSettings.INSTANCE;
        // The value must be stored before patchClient runs, because patchClient reads it back from
        // settings.
        settings.setIdPending(idType, false);
        settings.setIdDirty(idType, true);
        settings.setIdValue(idType, id);
        ClientRegistrar.patchClient(idType);
    }

    @Override
    public void onAdvertiserIdUnavailable(ClientRegistrar.ClientIdType idType) {
        SdkSettings.INSTANCE.setIdPending(idType, true);
    }
}
