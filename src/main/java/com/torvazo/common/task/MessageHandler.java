/*
 * Callback that receives an Android Message for handling.
 */
package com.torvazo.common.task;

import android.os.Message;

public interface MessageHandler {

    void handleMessage(Message message);

}
