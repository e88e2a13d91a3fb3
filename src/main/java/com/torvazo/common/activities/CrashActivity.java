/*
 * Shows a crash report screen for an error passed in the launching intent and, if the user agrees,
 * sends that error to a server before restarting the app. onCreate applies the theme and locale
 * from the intent before inflating the layout, then fills the views from the parcelable error. The
 * send button hides both buttons, shows progress and calls sendReport. When offline, sendReport
 * restores the buttons. Otherwise it sends on a background thread, then returns to the UI thread
 * to thank the user and restart the app. The error field is set once in onCreate and later read by
 * that background thread.
 */
package com.torvazo.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvazo.common.ApiClient;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Logger;
import com.torvazo.common.NetworkUtils;
import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.RequestBuilder;
import com.torvazo.common.beans.UnexError;
import com.torvazo.common.task.BodyType;

import java.net.HttpURLConnection;

public class CrashActivity extends Activity {

    private static final String TAG = CrashActivity.class.getName();

    private TextView titleView;
    private TextView messageView;
    private TextView contentView;
    private ImageView logoView;
    private Button cancelButton;
    private Button sendButton;
    private ProgressBar progressBar;

    private UnexError unexError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A theme id of 0 means the intent carried none, so the light common theme is used.
        int themeId = intent.getIntExtra("theme-id", 0);
        if (themeId == 0)
            themeId = Resources2.Style.CommonTheme_Light;

        // The theme has to be set before setContentView, or the layout is inflated without it.
        setTheme(themeId);

        String langCode = intent.getStringExtra("lang-code");
        // The locale is applied before the layout is inflated and its strings are read below.
        if (langCode != null)
            StorageUtils.setLocale(this, langCode);

        setContentView(Resources2.Layout.crash_view);

        titleView = (TextView) findViewById(Resources2.Id.textViewTitle);
        messageView = (TextView) findViewById(Resources2.Id.textViewMessage);
        contentView = (TextView) findViewById(Resources2.Id.textViewContent);
        logoView = (ImageView) findViewById(Resources2.Id.imageViewLogo);
        cancelButton = (Button) findViewById(Resources2.Id.buttonCancel);
        sendButton = (Button) findViewById(Resources2.Id.buttonSend);
        progressBar = (ProgressBar) findViewById(Resources2.Id.progressBar);

        cancelButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay hidden while sending, so the report can't be sent twice;
                // sendReport shows them again only in the offline case.
                cancelButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                messageView.setText(getString(Resources2.String.sending) + " ..");

                sendReport();
            }
        });

        // The error is dereferenced two statements below without a check, so the launching intent
        // must carry "unex-error".
        unexError = intent.getParcelableExtra("unex-error");

        titleView.setText(String.format("%s - %s", getString(Resources2.String.app_name), getString(Resources2.String.unexpected_error)));
        messageView.setText(getString(Resources2.String.report_error_description));
        contentView.setText(StorageUtils.formatError(unexError.toString()));
    }

    private void sendReport() {
        // Offline: the screen returns to its pre-send state so the user can try again.
        if (!NetworkUtils.isConnected(this)) {
            cancelButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            messageView.setText(getString(Resources2.String.report_error_description));

            Toast.makeText(this, getString(Resources2.String.internet_offline_try_again), Toast.LENGTH_LONG).show();
        } else {
            // The request runs off the main thread because Android does not allow network calls
            // there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = StorageUtils.getPreferences(CrashActivity.this);
                        // -1 means no successful send has been recorded yet.
                        long lastSendTime = prefs.getLong("error-send-time", -1);

                        // The request is sent only if there is no recorded send or getDaysSince
                        // reports at least 1. Otherwise it is skipped, but the thank-you and
                        // restart in finally still happen.
                        if (lastSendTime == -1 || StorageUtils.getDaysSince(lastSendTime) >= 1) {
                            RequestBuilder builder = RequestBuilder.create(StorageUtils.getServerUrl(), BodyType.ENCODED).addToken();
                            unexError.addFields(builder);

                            if (HttpURLConnection.HTTP_OK == ApiClient.requestCode(builder, null)) {
                                // The time is stored only after an HTTP 200 reply, so a failed
                                // send doesn't hold back the next attempt.
                                prefs.edit().putLong("error-send-time", System.currentTimeMillis()).commit();
                            }
                        }
                    } catch (Throwable e) {
                        // Any throwable is logged and swallowed, so the user still sees the
                        // thank-you and the restart.
                        Logger.debug(TAG, "error sending crash data", e);
                    } finally {
                        // Runs whether the report was sent, skipped or failed; toasts and activity
                        // changes go back to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CrashActivity.this, getString(Resources2.String.thanks_for_cooperation), Toast.LENGTH_LONG).show();
                                restartApp();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void restartApp() {
        // Relaunches this app's own package in a new task with clear-top, then closes the crash
        // screen.
        StorageUtils.startApp(this, getPackageName(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
    }

}
