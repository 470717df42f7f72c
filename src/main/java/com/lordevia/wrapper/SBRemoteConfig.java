/*
 * Gson fills the four ints from the config JSON into a fresh instance, which init hands to the
 * listener given to this one; the loaded instance itself has no listener. The key comes from the
 * manifest through SBConfig, and a new NetworkHelper uses whatever baseUrl is set at the time.
 */
package com.lordevia.wrapper;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The values the server holds for an API key, loaded from its config endpoint.
 */
public class SBRemoteConfig {
    int initCode;
    int appId;
    int sendType;
    int partnerId;
    /**
     * transient keeps Gson from reading or writing it.
     */
    transient ConfigListener listener;

    public SBRemoteConfig(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the loaded config to the listener, or null when the server refuses the key or
     * can't be reached.
     */
    public void init(Context context) {
        new NetworkHelper().api.getConfig(new SBConfig(context).getApiKey()).enqueue(new Callback<SBRemoteConfig>() {
            @Override
            public void onResponse(Call<SBRemoteConfig> call, Response<SBRemoteConfig> response) {
                // Any non-2xx answer counts as a refusal here, since Retrofit leaves the body
                // null.
                listener.onConfigLoaded(response.body());
            }

            @Override
            public void onFailure(Call<SBRemoteConfig> call, Throwable t) {
                listener.onConfigLoaded(null);
            }
        });
    }

    public int getInitCode(Context context) {
        return initCode;
    }

    public int getAppId() {
        return appId;
    }

    public int getSendType() {
        return sendType;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public interface ConfigListener {
        void onConfigLoaded(SBRemoteConfig sbRemoteConfig);

        void onConfigChanged(SBRemoteConfig sbRemoteConfig);
    }
}
