/*
 * Stand-in for the push client library's GCMBaseIntentService (com.google.android.gcm is served
 * by no registry): only what the app calls. It hands the push service's intents to the app's
 * handlers: REGISTRATION to onRegistered, onUnregistered, onRecoverableError or onError, and
 * RECEIVE to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

        static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
        static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

        protected GCMBaseIntentService(String senderId) {
                super("GCMIntentService-" + senderId);
        }

        @Override
        protected final void onHandleIntent(Intent intent) {
                Context context = getApplicationContext();
                String action = intent.getAction();
                if (ACTION_REGISTRATION.equals(action)) {
                        String regId = intent.getStringExtra("registration_id");
                        String unregistered = intent.getStringExtra("unregistered");
                        String error = intent.getStringExtra("error");
                        if (regId != null) {
                                onRegistered(context, regId);
                        } else if (unregistered != null) {
                                onUnregistered(context, unregistered);
                        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                                // This stub only calls onRecoverableError; the library also
                                // schedules a registration retry with backoff when it returns
                                // true.
                                onRecoverableError(context, error);
                        } else if (error != null) {
                                onError(context, error);
                        }
                } else if (ACTION_RECEIVE.equals(action)) {
                        onMessage(context, intent);
                }
        }

        protected abstract void onMessage(Context context, Intent intent);

        protected abstract void onError(Context context, String errorId);

        protected abstract void onRegistered(Context context, String registrationId);

        protected abstract void onUnregistered(Context context, String registrationId);

        protected boolean onRecoverableError(Context context, String errorId) {
                return true;
        }
}
