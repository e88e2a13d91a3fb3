/*
 * Hook that receives an HttpURLConnection to adjust; it may not throw checked exceptions.
 */
package com.torvazo.common.task;

import java.net.HttpURLConnection;

public interface ConnectionConfigurer {
    void configure(HttpURLConnection connection);
}
