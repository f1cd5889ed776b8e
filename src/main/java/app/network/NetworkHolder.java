package app.network;

import com.calldorado.telmefen.sdk.network.ConfigNetworkAPI;
import com.calldorado.telmefen.sdk.network.StatsNetworkAPI;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The server's APIs, on the base URL of the system property "dora.baseUrl"; without it the
 * stand-in server on this machine.
 */
public final class NetworkHolder {

    public static final NetworkHolder INSTANCE = new NetworkHolder();

    public final ConfigNetworkAPI configApi;
    public final StatsNetworkAPI statsApi;

    private NetworkHolder() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("dora.baseUrl", "http://127.0.0.1:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        configApi = retrofit.create(ConfigNetworkAPI.class);
        statsApi = retrofit.create(StatsNetworkAPI.class);
    }
}
