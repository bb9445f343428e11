/*
 * Runs the app by hand instead of asserting anything: main runs this class through JUnitCore and
 * exits 0 or 1. The single test starts a local Gateway, opens MainActivity, calls the page bridge
 * as alice, and builds MessageService from the intent the bridge queued. It then forwards each
 * line of standard input to Gateway.console until end of input. Robolectric's log goes to standard
 * output so the service's log lines show while it runs.
 */
package local.wuwei.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import gateway.Gateway;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Exemplo: o app sob o Robolectric (o seu host aqui) com o gateway stand-in. Faz a parte do host e
 * da página: abre a MainActivity, entra com a conta de alice, sobe o serviço que o app pede e
 * passa cada linha de standard input ("de para texto") ao console do gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Inicio.class);
        r.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void app() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        try (Gateway gw = new Gateway()) {
            gw.iniciar();
            MainActivity tela = Robolectric.setupActivity(MainActivity.class);
            WebView web = tela.findViewById(R.id.web);
            System.out.println("WebView carregou " + shadowOf(web).getLastLoadedUrl());

            // a página, depois do login, chama a ponte JavaScript
            Object ponte = shadowOf(web).getJavascriptInterface(MainActivity.PONTE);
            // Reflection is needed because Ponte is a private inner class; with no prior session
            // this counts as a change and queues ACTION_RELOAD.
            ponte.getClass().getMethod("sessao", String.class, String.class).invoke(ponte, "s-alice", "alice@example.com");
            Intent pedido = shadowOf(app).getNextStartedService();
            // Robolectric does not run started services by itself, so the queued intent is handed
            // to a MessageService built here, with start id 1.
            ServiceController<MessageService> servico =
                    Robolectric.buildService(MessageService.class, pedido).create().startCommand(0, 1);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String linha; (linha = in.readLine()) != null; ) gw.console(linha);
            Thread.sleep(3000); // o tempo de chegar o que foi digitado por último
            servico.destroy();
        }
    }
}
