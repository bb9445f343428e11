/*
 * Drives MainActivity through Robolectric and checks what it asks Android to do: the URL loaded
 * into the WebView, the services and activities started, the permission requested, and the
 * AppState it writes. The page's login and logout are simulated by calling the Ponte bridge
 * through reflection, as JavaScript would. A test starts with no saved session unless it saves
 * credentials first.
 */
package local.wuwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ShadowWebView web(MainActivity a) {
        // The cast picks the WebView overload among shadowOf's many overloads.
        return shadowOf((WebView) a.findViewById(R.id.web));
    }

    private static String proximoServico() {
        Intent i = shadowOf(app()).getNextStartedService();
        // Null when nothing was started; each call consumes one queued start.
        return i == null ? null : i.getAction();
    }

    /** A página chama a ponte pelo nome, como o WebView faz. */
    private static void pagina(MainActivity a, String sessao, String email) throws Exception {
        Object ponte = web(a).getJavascriptInterface(MainActivity.PONTE);
        Method m = ponte.getClass().getMethod("sessao", String.class, String.class);
        // Ponte is a private class, so its public method cannot be invoked reflectively from here
        // without this.
        m.setAccessible(true);
        m.invoke(ponte, sessao, email);
    }

    @Test
    public void abreOSiteSemServicoSemSessaoEPedePermissoes() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals(BuildConfig.BASE_URL, web(a).getLastLoadedUrl());
        assertNull(proximoServico());
        // Holds only on SDK 33 or later, since pedirNotificacoes asks nothing below that.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void comSessaoSobeOServico() {
        AppState.saveCredentials(app(), "s1", "eu@example.com");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(MessageService.ACTION_START, proximoServico());
    }

    @Test
    public void pedeABateriaUmaVezEmDuasAberturas() {
        // With notifications already granted, the only activity started is the battery request.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Intent pedido = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        assertEquals("package:local.wuwei.app", pedido.getDataString());
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        // The second activity finds jaPediuBateria already set, so it starts nothing.
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void extraOpenAbreAConversaNaCriacaoENoNewIntent() {
        AppState.saveCredentials(app(), "s1", "eu@example.com");
        String url = "https://servidor.example" + AppState.convPath("eu@example.com", "bob@example.com");
        Intent abrir = new Intent(app(), MainActivity.class)
                .putExtra(MessageService.EXTRA_OPEN, "bob@example.com");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, abrir).setup().get();
        assertEquals(url, web(a).getLastLoadedUrl());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(BuildConfig.BASE_URL, web(c.get()).getLastLoadedUrl());
        // Reuses the same activity, so the reload comes from onNewIntent, not onCreate.
        c.newIntent(abrir);
        assertEquals(url, web(c.get()).getLastLoadedUrl());
    }

    @Test
    public void pontePassaAContaAoServico() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The spaced, mixed-case e-mail is normalized, and a first account counts as a change, so
        // ACTION_RELOAD is queued.
        pagina(a, "s1", " Eu@Example.com ");
        assertEquals("s1", AppState.session(a));
        assertEquals(MessageService.ACTION_RELOAD, proximoServico());
        // The same account after normalization makes saveCredentials return false, so no service
        // is started.
        pagina(a, "s1", "eu@example.com");
        assertNull(proximoServico());
        pagina(a, "", "");
        assertEquals(MessageService.ACTION_STOP, proximoServico());
    }

    @Test
    public void telaEConversaAbertaSeguemAActivityEONavegador() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppState.activityForeground);
        WebView w = c.get().findViewById(R.id.web);
        // Called by hand because Robolectric's WebView does not navigate; the expected path drops
        // the query.
        shadowOf(w).getWebViewClient().doUpdateVisitedHistory(w, "https://servidor.example/r/abc?x=1", false);
        assertEquals("/r/abc", AppState.currentPath);
        c.pause();
        assertFalse(AppState.activityForeground);
        c.resume();
        assertTrue(AppState.activityForeground);
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
