/*
 * Stand-in for Google Play services' Status: a status code with its message.
 */
package com.google.android.gms.common.api;

/**
 * Unlike Play services' Status, this stub holds only a code and message, with no resolution
 * PendingIntent, and is not Parcelable.
 */
public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);
    public static final Status RESULT_INTERNAL_ERROR = new Status(8, "INTERNAL_ERROR");
    public static final Status RESULT_CANCELED = new Status(16, "CANCELED");

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public boolean isCanceled() {
        return statusCode == 16;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
