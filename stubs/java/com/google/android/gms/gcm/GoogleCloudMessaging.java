// Stand-in for Play services' GoogleCloudMessaging (not served): registration ids are made locally; message types are read from the push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    /** Extra of a push intent naming its kind ("send_error", "deleted_messages"); a plain message has none. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The registration id for this app and these senders: "local:<package>:<sender ids>". */
    public String register(String... senderIds) throws IOException {
        return "local:" + context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
