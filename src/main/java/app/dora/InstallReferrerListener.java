/*
 * Bridges the Play install-referrer connection to a ClientIdListener. When setup finishes, it
 * reads the referrer URL or turns the failure code into a placeholder value or an unavailable
 * report, then ends the connection.
 */
package app.dora;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import timber.log.Timber;

public final class InstallReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerClient client;
    public final DoraHelper.ClientIdListener listener;

    public InstallReferrerListener(InstallReferrerClient client, DoraHelper.ClientIdListener listener) {
        this.client = client;
        this.listener = listener;
    }


    @Override
    public void onInstallReferrerSetupFinished(final int responseCode) {
        // Codes not listed here, such as DEVELOPER_ERROR, report nothing to the listener, so the
        // referrer keeps whatever pending state it had.
        switch (responseCode) {
            //Connection established
            case InstallReferrerClient.InstallReferrerResponse.OK: {
                //Getting the value of the parameters
                try {
                    String referrerUrl = client.getInstallReferrer().getInstallReferrer();
                    Timber.d("onInstallReferrerSetupFinished: referrer url = %s", referrerUrl);
                    listener.onClientIdReady(ClientRegistrar.ClientIdType.REFERRER, referrerUrl);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            }

            //API not available on the current Play Store app
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                Timber.d("onInstallReferrerSetupFinished: API not available on the current Play Store app");
                // An unsupported API is reported as a ready value, so it is cleared from pending
                // and patched like a real referrer, unlike SERVICE_UNAVAILABLE below.
                listener.onClientIdReady(ClientRegistrar.ClientIdType.REFERRER, "not_available");
                break;
            }
            //Connection couldn't be established
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                Timber.d("onInstallReferrerSetupFinished: Connection couldn't be established");
                listener.onClientIdUnavailable(ClientRegistrar.ClientIdType.REFERRER);
                break;
            }
        }
        // Runs after every code, including the exception path, because it sits after the switch.
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        listener.onClientIdUnavailable(ClientRegistrar.ClientIdType.REFERRER);
    }

}
