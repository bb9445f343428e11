/*
 * Feeds intents straight to BootReceiver.onReceive and reads back the service it asked to start,
 * if any. With a saved session, boot, locked boot and package-replaced each start MessageService
 * with ACTION_START; any other action, or no session, starts nothing.
 */
package local.wuwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent recebe(String acao) {
        new BootReceiver().onReceive(app, new Intent(acao));
        // Null when onReceive started no service; each call takes one entry off the queue of
        // started services.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void asTresAcoesComSessaoSobemOServico() {
        AppState.saveCredentials(app, "s1", "eu@example.com");
        for (String acao : new String[]{Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Intent i = recebe(acao);
            assertEquals(MessageService.ACTION_START, i.getAction());
            assertEquals(MessageService.class.getName(), i.getComponent().getClassName());
        }
        assertNull(recebe(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void semSessaoNaoSobe() {
        assertNull(recebe(Intent.ACTION_BOOT_COMPLETED));
    }
}
