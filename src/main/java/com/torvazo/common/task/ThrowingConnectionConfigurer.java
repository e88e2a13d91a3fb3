/*
 * Same role as ConnectionConfigurer, but configure may throw IOException.
 */
package com.torvazo.common.task;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ThrowingConnectionConfigurer {
    void configure(HttpURLConnection connection) throws IOException;
}
