/*
 * Starts the message service again after a normal boot, a locked boot, or an update of this app.
 * It does this only when a session is already saved.
 */
package local.wuwei.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "wuwei-notif";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action becomes the string "null", which matches none of the three actions, so the
        // receiver returns early.
        String acao = intent == null ? "" : String.valueOf(intent.getAction());
        if (!Intent.ACTION_BOOT_COMPLETED.equals(acao)
                && !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(acao)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(acao)) {
            return;
        }
        if (AppState.session(context).isEmpty()) {
            Log.i(TAG, "boot sem sessão salva; serviço não sobe");
            return;
        }
        Log.i(TAG, "boot: subindo o serviço de mensagens");
        MessageService.start(context);
    }
}
