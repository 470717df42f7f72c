/*
 * Builds a Retrofit client for the back-end's three endpoints, with Gson converting request and
 * response bodies. baseUrl is read only when a helper is constructed, so a change reaches helpers
 * made afterwards, not existing ones; Retrofit requires it to end in a slash.
 */
package com.lordevia.wrapper;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class NetworkHelper {
    /** The back-end server; by default the stubs/ server on this machine. */
    public static String baseUrl = "http://localhost:8080/";
    public SBApi api;

    public NetworkHelper() {
        api = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build().create(SBApi.class);
    }

    public interface SBApi {
        @POST("log")
        Call<ResponseBody> logSend(@Body SBEvent event);

        @GET("config")
        Call<SBRemoteConfig> getConfig(@Query("apiKey") String apiKey);

        @GET("messages")
        Call<List<SenderItem>> getMessages(@Query("appId") int appId);
    }
}
