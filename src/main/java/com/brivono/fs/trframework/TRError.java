/*
 * Builds framework errors either through the full constructor or through three factories that
 * share withDetail to put one named detail and a message on a code. A Parcel carries the code by
 * its constant name, and carries the cause and details as Serializable values.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * An error the framework reports: its kind (code), a short message, a longer description, the
 * exception behind it and named details.
 */
public final class TRError implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(7);

    public TRFrameworkError code;
    public String description;
    public String message;
    public Exception cause;
    public HashMap<String, String> details;

    public TRError(TRFrameworkError code) {
        this(code, null, null, null, null);
    }

    public TRError(TRFrameworkError code, String description, String message, Exception cause, HashMap<String, String> details) {
        this.code = code;
        this.description = description;
        this.message = message;
        this.cause = cause;
        this.details = details;
    }

    /**
     * Reads in the order writeToParcel writes; valueOf throws IllegalArgumentException if the
     * stored name is not a TRFrameworkError constant.
     */
    public TRError(Parcel parcel) {
        this(TRFrameworkError.valueOf(parcel.readString()), parcel.readString(), parcel.readString(),
                (Exception) parcel.readSerializable(), (HashMap<String, String>) parcel.readSerializable());
    }

    /** An argument was missing or not valid; details "argument" names it. */
    public static TRError invalidArgument(String argument, String message) {
        return withDetail(TRFrameworkError.TRFrameworkErrorInvalidArgument, "argument", argument, message);
    }

    /** The operation needs installer mode, which the sync server has not granted. */
    public static TRError installerModeDisabled(String operation) {
        // For example, installerModeDisabled("flash") gives the message "flash requires installer
        // mode" and details {operation=flash}.
        return withDetail(TRFrameworkError.TRFrameworkErrorInstallerModeDisabled, "operation", operation, operation + " requires installer mode");
    }

    public static TRError operationError(String operation, String message) {
        return withDetail(TRFrameworkError.TRFrameworkErrorOperationFailed, "operation", operation, message);
    }

    /**
     * Leaves description and cause null and makes a one-entry map; invalidArgument("pin", "pin is
     * nil") gives details {argument=pin}.
     */
    private static TRError withDetail(TRFrameworkError code, String key, String value, String message) {
        HashMap<String, String> details = new HashMap<>();
        details.put(key, value);
        return new TRError(code, null, message, null, details);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // code must be set before parcelling, since its name is what the reader looks up.
        parcel.writeString(code.name());
        parcel.writeString(description);
        parcel.writeString(message);
        parcel.writeSerializable(cause);
        parcel.writeSerializable(details);
    }
}
