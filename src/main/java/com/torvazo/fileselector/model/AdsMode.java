/*
 * Ad display modes, each with an integer code; NO_ADS uses -1.
 */
package com.torvazo.fileselector.model;

public enum AdsMode {

    NO_ADS(-1),
    NATIVE_ADS(1),
    NATIVE_ADS_REQUEST_TIME(2);

    public final int code;


    AdsMode(int code) {
        this.code = code;
    }
}
