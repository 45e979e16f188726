package com.taldetra.mob.android.scheduler.analytics;

/**
 * The reply of the tracking server: its HTTP status and its body.
 */
public class ApiResponse {

    public final int statusCode;

    public final String body;

    public ApiResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
