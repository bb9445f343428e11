// Stand-in de androidx.core (ServiceCompat), que os registros daqui não servem: só o membro que o
// app chama, repassado a android.app.Service.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ServiceCompat {
    private ServiceCompat() {}

    public static void startForeground(Service servico, int id, Notification n, int tipo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) servico.startForeground(id, n, tipo);
        else servico.startForeground(id, n);
    }
}
