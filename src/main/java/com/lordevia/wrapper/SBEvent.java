/*
 * Gson turns the field names into the JSON keys apiKey, message and deviceId of the log body.
 */
package com.lordevia.wrapper;

/**
 * One send as it is logged to the server.
 */
public class SBEvent {
    String apiKey;
    String message;
    String deviceId;

    public SBEvent(String apiKey, String message, String deviceId) {
        this.apiKey = apiKey;
        this.message = message;
        this.deviceId = deviceId;
    }
}
