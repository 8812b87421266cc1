package it.developing.ico2k2.luckyplayer.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for the system's record of a service PendingIntent: like the system, it keeps a copy of
 * the intent as it was when the PendingIntent was made, so the app may go on changing its own
 * Intent (Robolectric's record keeps the app's object). Set in robolectric.properties.
 */
@Implements(PendingIntent.class)
public class SystemPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }
}
