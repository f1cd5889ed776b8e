/*
 * Stores an ID reported by InstallReferrerListener in SdkSettings, marks it not pending but dirty
 * and sends it through patchClient; an unavailable ID is only marked pending again.
 */
package app.dora;

import app.sync.SdkSettings;

public final class ReferrerHandler implements DoraHelper.ClientIdListener {
    public ReferrerHandler() {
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
        SdkSettings.INSTANCE.setIdPending(idType, true);
    }
}
