/*
 * Shows the site in a WebView and keeps the message service in step with the account the page
 * reports. onCreate and onNewIntent load BASE_URL, or the conversation named in EXTRA_OPEN through
 * a path from AppState.convPath. The page calls Ponte.sessao on login and logout; that saves the
 * credentials in AppState and, only when they changed, sends ACTION_RELOAD or ACTION_STOP to
 * MessageService. Lifecycle callbacks and the WebViewClient keep the static
 * AppState.activityForeground and AppState.currentPath current.
 */
package local.wuwei.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A tela do app: um WebView com o site. A página avisa o login/logout pela
 * ponte JavaScript, e o serviço de mensagens segue a conta.
 */
public class MainActivity extends Activity {
    private static final String TAG = "wuwei-app";

    /** Nome da ponte JavaScript vista pela página. */
    static final String PONTE = "WuweiApp";

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        WebSettings ajustes = web.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Chamado a cada página e também na navegação dentro da página (history API).
                String caminho = Uri.parse(url).getPath();
                AppState.currentPath = caminho == null || caminho.isEmpty() ? "/" : caminho;
            }
        });
        // Registered before the first loadUrl, because the WebView only exposes an interface to
        // pages loaded after it is added.
        web.addJavascriptInterface(new Ponte(), PONTE);
        web.loadUrl(endereco(getIntent()));

        // Without a saved session the service is not started here; it waits for the page to report
        // a login through Ponte.
        if (!AppState.session(this).isEmpty()) MessageService.start(this);
        pedirNotificacoes();
        pedirBateria();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one and not the launch
        // intent.
        setIntent(intent);
        // a notificação reaproveita a activity aberta (CLEAR_TOP): abre a conversa pedida
        if (intent.getStringExtra(MessageService.EXTRA_OPEN) != null) web.loadUrl(endereco(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.activityForeground = true;
    }

    @Override
    protected void onPause() {
        AppState.activityForeground = false;
        super.onPause();
    }

    /** BASE_URL, ou a conversa pedida em EXTRA_OPEN. */
    private String endereco(Intent intent) {
        String conversa = intent == null ? null : intent.getStringExtra(MessageService.EXTRA_OPEN);
        if (conversa == null || conversa.isEmpty()) return BuildConfig.BASE_URL;
        String caminho = AppState.convPath(AppState.email(this), conversa);
        // BASE_URL termina em "/" e o caminho começa com "/": sem barra dupla.
        return BuildConfig.BASE_URL.replaceAll("/+$", "") + caminho;
    }

    private void pedirNotificacoes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** Pede UMA vez para sair da otimização de bateria (o serviço fica vivo). */
    private void pedirBateria() {
        if (AppState.jaPediuBateria(this)) return;
        PowerManager pm = getSystemService(PowerManager.class);
        // A null PowerManager does not stop the request; only an existing exemption does.
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        // Marked before startActivity, so even when opening the settings screen throws, the next
        // launch does not ask again.
        AppState.marcarPediuBateria(this);
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            Log.w(TAG, "não deu para pedir a isenção de bateria", e);
        }
    }

    /** O que a página chama: window.WuweiApp.sessao(sessão, e-mail); sessão vazia = logout. */
    private final class Ponte {
        @JavascriptInterface
        public void sessao(String session, String email) {
            // False means nothing changed after trimming the session and trimming and lowercasing
            // the e-mail, so a page that reports the same account on every load does not restart
            // the service.
            if (!AppState.saveCredentials(MainActivity.this, session, email)) return;
            // Reads the stored session back instead of the argument, so a null session counts as
            // logout just like an empty one.
            boolean saiu = AppState.session(MainActivity.this).isEmpty();
            Log.i(TAG, saiu ? "logout: parando o serviço" : "conta nova: reconectando");
            Intent i = new Intent(MainActivity.this, MessageService.class)
                    .setAction(saiu ? MessageService.ACTION_STOP : MessageService.ACTION_RELOAD);
            startForegroundService(i);
        }
    }
}
