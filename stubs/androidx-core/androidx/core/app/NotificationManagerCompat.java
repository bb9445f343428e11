// Stand-in de androidx.core (NotificationManagerCompat), que os registros daqui não servem: só os
// membros que o app chama, repassados a android.app.NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager nm;

    private NotificationManagerCompat(NotificationManager nm) { this.nm = nm; }

    public static NotificationManagerCompat from(Context ctx) {
        return new NotificationManagerCompat(ctx.getSystemService(NotificationManager.class));
    }

    public void notify(int id, Notification n) { nm.notify(id, n); }
}
