/*
 * Gson fills both fields per element of the messages array; missing ones stay 0 or null.
 */
package com.lordevia.wrapper;

/**
 * One message as the server lists it for the app.
 */
public class SenderItem {
    int number;
    String name;

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
