package com.torvazo.common;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Guesses a MIME type when the exact extension lookup found none: it takes the part after the
 * last dot (so a whole file name works too) in lower case and asks MimeTypeMap again.
 */
public class MimeGuesser {

    /**
     * For example "photo.JPG" and "JPG" both give "image/jpeg". Returns null when nothing is known.
     */
    public static String guess(String ext) {
        String key = ext.substring(ext.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(key);
    }
}
