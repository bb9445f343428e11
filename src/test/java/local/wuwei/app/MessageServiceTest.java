/*
 * Runs MessageService in Robolectric against a Gateway in the same JVM, so its connections,
 * notifications and log lines can be observed. Each test starts a fresh Gateway, builds the
 * service with ACTION_START, pushes messages through Gateway.relay, and polls with espera, since
 * delivery happens on other threads. Notification id 1 is the service's own notification; each
 * conversation is one notification whose group is wuwei/ plus the conversation key. Teardown
 * destroys the service and waits until alice and bob have no open socket before closing the
 * Gateway.
 */
package local.wuwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebView;

import gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** O serviço como o app o roda, contra o gateway stand-in no mesmo JVM. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    private static final String ALICE = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private Gateway gw;
    private ServiceController<MessageService> servico;

    @Before
    public void sobeOGateway() throws Exception {
        gw = new Gateway();
        gw.iniciar();
    }

    @After
    public void desce() throws Exception {
        if (servico != null) servico.destroy();
        espera(() -> gw.abertos(ALICE) == 0 && gw.abertos(BOB) == 0);
        gw.close();
    }

    private void inicia(String sessao) {
        // Saves only the session with an empty e-mail; the tests then expect the service to fill
        // in the account's address. Null saves nothing.
        if (sessao != null) AppState.saveCredentials(app, sessao, "");
        servico = Robolectric.buildService(MessageService.class,
                new Intent(app, MessageService.class).setAction(MessageService.ACTION_START))
                .create().startCommand(0, 1);
    }

    private void comando(String acao) {
        // The same service instance receives this command, with start id 2.
        servico.withIntent(new Intent(app, MessageService.class).setAction(acao)).startCommand(0, 2);
    }

    private void relay(String de, String para, String texto) throws Exception {
        gw.relay(de, para, new JSONObject().put("text", texto));
    }

    private static void espera(BooleanSupplier condicao) throws InterruptedException {
        // 15 s deadline, polling every 20 ms; fail ends the test when the condition never holds.
        long fim = System.currentTimeMillis() + 15_000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) fail("tempo esgotado");
            Thread.sleep(20);
        }
    }

    private static int logs(String inicio) {
        int n = 0;
        // Counts wuwei-notif lines whose message starts with the prefix, so logs("conectado como")
        // counts every successful connection.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("wuwei-notif")) if (l.msg.startsWith(inicio)) n++;
        return n;
    }

    private String textoDoServico() {
        Notification n = shadowOf(nm).getNotification(1);
        // Null before the service notification is posted or after it is gone.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A notificação de uma conversa, ou null. */
    private Notification conversa(String conv) {
        Notification achada = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!("wuwei/" + conv).equals(n.getGroup())) continue;
            // A conversation must map to exactly one notification; a second one with the same
            // group fails the test.
            if (achada != null) fail("duas notificações para " + conv);
            achada = n;
        }
        return achada;
    }

    private List<String> linhas(String conv) {
        List<String> out = new ArrayList<>();
        Notification n = conversa(conv);
        if (n == null) return out;
        // EXTRA_MESSAGES holds one Bundle per MessagingStyle message, with its text under the key
        // text.
        for (Parcelable p : n.extras.getParcelableArray(Notification.EXTRA_MESSAGES))
            out.add(String.valueOf(((Bundle) p).getCharSequence("text")));
        return out;
    }

    private String texto(String conv) {
        return String.valueOf(conversa(conv).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void conectaENotificaCadaConversaNumaSoNotificacao() throws Exception {
        inicia("s-alice");
        espera(() -> app.getString(R.string.svc_text).equals(textoDoServico()));
        // The e-mail was saved empty, so this shows the service stored the account tied to the
        // session.
        assertEquals(ALICE, AppState.email(app));

        relay(BOB, ALICE, "oi");
        espera(() -> conversa(BOB) != null);
        relay(BOB, ALICE, "tudo bem?");
        // The second message becomes a second line of the same notification, not a new
        // notification.
        espera(() -> linhas(BOB).size() == 2);
        Notification n = conversa(BOB);
        assertEquals(List.of("oi", "tudo bem?"), linhas(BOB));
        assertEquals(BOB, n.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Tapping opens MainActivity with EXTRA_OPEN set to the sender, which endereco turns into
        // a conversation URL.
        Intent abre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals(BOB, abre.getStringExtra(MessageService.EXTRA_OPEN));

        relay(CAROL, "g:familia", "oi, grupo");
        espera(() -> conversa("g:familia") != null);
        // The group key g:familia is shown under the title Família, not as the raw key.
        assertEquals("Família",
                conversa("g:familia").extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE));
    }

    @Test
    public void naoNotificaAPropriaARepetidaNemAConversaNaTela() throws Exception {
        inicia("s-alice");
        espera(() -> logs("conectado como") == 1);
        // A message alice sends to herself must never produce a notification.
        relay(ALICE, ALICE, "minha");
        relay(BOB, ALICE, "um");
        espera(() -> linhas(BOB).size() == 1);

        // RELOAD: o gateway reenvia "minha" e "um" com os mesmos ids
        comando(MessageService.ACTION_RELOAD);
        // A second connect line means the RELOAD reconnected and the gateway has resent both
        // messages.
        espera(() -> logs("conectado como") == 2);

        // carol aberta na tela, pela MainActivity
        MainActivity tela = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MessageService.EXTRA_OPEN, CAROL)).setup().get();
        WebView web = tela.findViewById(R.id.web);
        // Feeding the loaded conversation URL back sets AppState.currentPath to carol's /r/ path
        // while the activity is in the foreground.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, shadowOf(web).getLastLoadedUrl(), false);
        relay(CAROL, ALICE, "na tela");
        relay(BOB, ALICE, "dois");
        espera(() -> linhas(BOB).size() >= 2);

        // The resent um keeps its old id and is not added again, so bob has exactly um and dois;
        // carol, on screen, gets no notification.
        assertEquals(List.of("um", "dois"), linhas(BOB));
        assertNull(conversa(CAROL));
        assertNull(conversa(ALICE));
    }

    @Test
    public void corpoDaMensagem() throws Exception {
        inicia("s-alice");
        // 300 characters exceed the limit, so only the first 240 are kept, followed by an
        // ellipsis.
        String longo = "x".repeat(300);
        relay("a1@example.com", ALICE, longo);
        gw.relay("a2@example.com", ALICE, new JSONObject().put("audio", new JSONObject().put("ms", 900)));
        gw.relay("a3@example.com", ALICE, new JSONObject().put("attachment", new JSONObject().put("mime", "image/png")));
        gw.relay("a4@example.com", ALICE, new JSONObject().put("attachment", new JSONObject().put("mime", "application/pdf")));
        gw.relay("a5@example.com", ALICE, new JSONObject());
        // Only the last sender is awaited; the assertions rely on the earlier ones having arrived
        // by then.
        espera(() -> conversa("a5@example.com") != null);

        assertEquals(longo.substring(0, 240) + "…", texto("a1@example.com"));
        assertEquals(app.getString(R.string.msg_audio), texto("a2@example.com"));
        assertEquals(app.getString(R.string.msg_image), texto("a3@example.com"));
        assertEquals(app.getString(R.string.msg_file), texto("a4@example.com"));
        // image/png gives msg_image and application/pdf gives msg_file; a payload with no text,
        // audio or attachment falls back to msg_new.
        assertEquals(app.getString(R.string.msg_new), texto("a5@example.com"));
    }

    @Test
    public void recusaQuedaReloadEStop() throws Exception {
        inicia("s-desconhecida");
        espera(() -> logs("servidor recusou: auth") == 1);
        // The session is refused with auth, so the service shows it is retrying.
        assertEquals("sem conexão — tentando reconectar", textoDoServico());

        // RELOAD com o gateway fora: o retry fica no backoff máximo da recusa (5 min);
        // o gateway e a rede voltam: religa já
        gw.close();
        comando(MessageService.ACTION_RELOAD);
        espera(() -> logs("religando em") == 1);
        gw = new Gateway();
        gw.iniciar();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Robolectric does not report network changes itself, so each registered callback is
        // invoked by hand.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onAvailable(cm.getActiveNetwork());
        // A second auth refusal shows the reconnect reached the new Gateway.
        espera(() -> logs("servidor recusou: auth") == 2);

        // uma sessão nova e RELOAD: entra como o novo usuário
        AppState.saveCredentials(app, "s-bob", "");
        comando(MessageService.ACTION_RELOAD);
        espera(() -> gw.abertos(BOB) == 1);
        // The empty e-mail was filled with bob's address from the new session.
        assertEquals(BOB, AppState.email(app));

        // o gateway derruba o socket: o serviço volta sozinho
        gw.derrubar();
        // The count reaches 2 because bob's connect after the RELOAD was the first.
        espera(() -> logs("conectado como " + BOB) == 2);

        comando(MessageService.ACTION_STOP);
        espera(() -> gw.abertos(BOB) == 0);
        // Snapshot of connection attempts after STOP; it must not grow during the wait that
        // follows.
        int abriu = logs("abrindo");
        Thread.sleep(2_000); // mais que o primeiro backoff (1 s + até 0,5 s)
        assertEquals(abriu, logs("abrindo"));
    }

    @Test
    public void semSessaoEsperaETarefaRemovidaReagenda() throws Exception {
        inicia(null);
        // With no session the service shows this text and never opens a connection.
        assertEquals("sem conexão — entre no app", textoDoServico());
        assertEquals(0, logs("abrindo"));

        servico.get().onTaskRemoved(null);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // onTaskRemoved must leave an AlarmManager alarm whose PendingIntent restarts the service
        // with ACTION_START.
        Intent volta = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MessageService.ACTION_START, volta.getAction());
        assertTrue(volta.getComponent().getClassName().endsWith("MessageService"));
    }
}
