/*
 * Captures an error report: message, stack trace and optional cause, app package and version, and
 * device build fields. It is filled through setters, moved between components as a Parcelable,
 * written into a request by addFields and shown as break-separated text by toString. The class has
 * no getters, so these three are the only ways the fields are read back.
 */
package com.torvazo.common.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvazo.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UnexError implements Parcelable {
    /**
     * Log tag for the JSON failure in addFields.
     */
    private static final String TAG = UnexError.class.getName();

    /**
     * Required by the Parcelable contract; each instance is rebuilt through the Parcel
     * constructor.
     */
    public static final Creator<UnexError> CREATOR = new Creator<UnexError>() {
        public UnexError createFromParcel(Parcel in) {
            return new UnexError(in);
        }

        public UnexError[] newArray(int size) {
            return new UnexError[size];
        }
    };

    private String message;
    private String stackTrace;
    private String cause;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String brand;
    private String device;
    private String model;
    private String id;
    private String product;
    private int sdkVersion;
    private String release;
    private String incremental;

    public UnexError() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * later field.
     */
    public UnexError(Parcel in) {
        message = in.readString();
        stackTrace = in.readString();
        cause = in.readString();
        packageName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();

        brand = in.readString();
        device = in.readString();
        model = in.readString();
        id = in.readString();
        product = in.readString();
        sdkVersion = in.readInt();
        release = in.readString();
        incremental = in.readString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setIncremental(String incremental) {
        this.incremental = incremental;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The two ints sit sixth and twelfth among fourteen values; each read must match the type
     * written at that position, or every later field is read wrong.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(stackTrace);
        dest.writeString(cause);
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);

        dest.writeString(brand);
        dest.writeString(device);
        dest.writeString(model);
        dest.writeString(id);
        dest.writeString(product);
        dest.writeInt(sdkVersion);
        dest.writeString(release);
        dest.writeString(incremental);
    }

    /**
     * Adds message, stack trace, package, version name and version code as separate parameters,
     * the cause only when present, then all build fields as one JSON string under extra-data. The
     * builder is changed in place and nothing is returned.
     */
    public void addFields(RequestBuilder builder) {
        builder.addParam(new RequestParam("message", message))
                .addParam(new RequestParam("stack-trace", stackTrace))
                .addParam(new RequestParam("package-name", packageName))
                .addParam(new RequestParam("version-name", versionName))
                .addParam(new RequestParam("version-code", versionCode));

        // A null cause sends no parameter at all rather than an empty one.
        if (cause != null) {
            builder.addParam(new RequestParam("cause", cause));
        }

        // If building the JSON fails, the error is only logged and extra-data is left out, while
        // the parameters added above remain.
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so any null build field is simply
            // absent from the JSON.
            json.put("build-brand", brand);
            json.put("build-device", device);
            json.put("build-model", model);
            json.put("build-id", id);
            json.put("build-product", product);
            json.put("build-version-sdk", sdkVersion);
            json.put("build-version-release", release);
            json.put("build-version-incremental", incremental);
            builder.addParam(new RequestParam("extra-data", json.toString()));
        } catch (JSONException e) {
            Logger.debug(TAG, "json error", e);
        }
    }

    @Override
    public String toString() {
        // Builds sections for message, stack trace, cause, app, device and firmware, each line
        // ended by <br/>. Null strings print as "null", except the cause, whose whole section is
        // skipped when null.
        StringBuilder text = new StringBuilder();
        text.append("# Message").append("<br/>");
        text.append(message).append("<br/>");
        text.append("<br/>");

        text.append("# Stack trace").append("<br/>");
        text.append(stackTrace).append("<br/>");

        if (cause != null) {
            text.append("# Cause").append("<br/>");
            text.append(cause).append("<br/>");
        }

        text.append("<br/>");
        text.append("# App").append("<br/>");
        text.append("Package: ").append(packageName).append("<br/>");
        text.append("Version name: ").append(versionName).append("<br/>");
        text.append("Version code: ").append(versionCode).append("<br/>");

        text.append("<br/>");
        text.append("# Device").append("<br/>");
        text.append("Brand: ").append(brand).append("<br/>");
        text.append("Device: ").append(device).append("<br/>");
        text.append("Model: ").append(model).append("<br/>");
        text.append("Id: ").append(id).append("<br/>");
        text.append("Product: ").append(product).append("<br/>");

        text.append("<br/>");
        text.append("# Firmware").append("<br/>");
        text.append("SDK: ").append(sdkVersion).append("<br/>");
        text.append("Release: ").append(release).append("<br/>");
        text.append("Incremental: ").append(incremental).append("<br/>");

        return text.toString();
    }
}
