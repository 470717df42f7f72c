/*
 * Reads the key once, at construction.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.os.Bundle;

/**
 * Reads the API key that the app puts in its manifest's application meta-data.
 */
public class SBConfig {
    String apiKey;

    public SBConfig(Context context) {
        Bundle metaData = context.getApplicationInfo().metaData;
        // Without meta-data or that entry the key stays null, which getApiKey then returns.
        if (metaData != null) apiKey = metaData.getString("SonicboomApiKey");
    }

    public String getApiKey() {
        return apiKey;
    }
}
