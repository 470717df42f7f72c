/*
 * Returns the same UUID from every instance on the device, creating and storing it the first time.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once per device and kept in the app's SharedPreferences.
 */
public class SBDeviceUuidFactory {
    UUID uuid;

    public SBDeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sb_device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so a factory made right after reads this id.
            prefs.edit().putString("device_id", id).commit();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
