/*
 * Search filters by item kind, each with an integer code and a localized label. Converters map
 * integer codes and media types back to scopes.
 */
package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.Resources2;

public enum SearchScope {
    ANY(1),
    IMAGE(2),
    AUDIO(3),
    VIDEO(4),
    APP(5),
    DOC(6),
    UNK(7);

    public final int code;

    SearchScope(int code) {
        this.code = code;
    }

    /**
     * Each label is a string resource read through the given Context, so it follows that context's
     * locale.
     */
    public String getLabel(Context ctx) {
        switch (this) {
            case ANY:
                return ctx.getString(Resources2.String.any);
            case IMAGE:
                return ctx.getString(Resources2.String.image);
            case AUDIO:
                return ctx.getString(Resources2.String.audio);
            case VIDEO:
                return ctx.getString(Resources2.String.video);
            case APP:
                return ctx.getString(Resources2.String.application);
            case DOC:
                return ctx.getString(Resources2.String.document);
            case UNK:
                return ctx.getString(Resources2.String.unknown);
            // Reached only if a constant is added without a case here.
            default:
                throw new IllegalArgumentException("Unk. search size: " + this);
        }
    }

    /**
     * An unknown code such as 0 or 8 gives null.
     */
    public static SearchScope fromCode(int code) {
        for (SearchScope scope : values()) {
            if (scope.code == code)
                return scope;

        }

        return null;
    }

    /**
     * Every MediaType value has a matching scope, so only null input gives null; ANY, APP and UNK
     * are never produced here.
     */
    public static SearchScope fromFileType(MediaType type) {
        if (type != null) {
            switch (type) {
                case VIDEO:
                    return VIDEO;
                case AUDIO:
                    return AUDIO;
                case IMAGE:
                    return IMAGE;
                case DOC:
                    return DOC;
            }
        }

        return null;
    }

}
