/*
 * Stand-in for the push client library's GCMRegistrar, and for the push service behind it:
 * register makes a new registration id and hands it to the app by starting the app's
 * GCMIntentService with a REGISTRATION intent that carries it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

        public static void register(Context context, String... senderIds) {
                Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
                intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
                // senderIds is ignored and the id is made locally; the library sends the sender
                // ids to the push service, which returns the id later.
                intent.putExtra("registration_id", UUID.randomUUID().toString());
                context.startService(intent);
        }
}
