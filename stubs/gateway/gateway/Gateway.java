// Stand-in do gateway de chat (wss://gateway.example/ws), um servidor de fora que não se tem aqui.
// Um substituto pequeno que funciona: TLS com o certificado de gateway.example (assinado pela CA
// de res/raw/mkcert_rootca.pem), autentica a sessão do hello, lista os grupos do usuário e leva
// os relays aos sockets abertos dos destinatários. Contas e grupos vêm de contas.json.
package gateway;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Gateway implements Closeable {
    private static final Path PASTA = Paths.get("stubs", "gateway");

    private final SSLSocketFactory tls;
    private MockWebServer servidor;
    private final JSONObject sessoes;
    private final JSONArray grupos;
    /** e-mail → sockets já apresentados. */
    private final Map<String, List<WebSocket>> abertos = new HashMap<>();
    /** e-mail → relays já mandados, reenviados a cada novo ready. */
    private final Map<String, List<String>> enviados = new HashMap<>();
    private long ultimoId = 0;

    public Gateway() throws Exception {
        JSONObject contas = new JSONObject(Files.readString(PASTA.resolve("contas.json")));
        sessoes = contas.getJSONObject("sessoes");
        grupos = contas.getJSONArray("grupos");
        HeldCertificate cert = HeldCertificate.decode(
                Files.readString(PASTA.resolve("gateway.example.pem")));
        tls = new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory();
        servidor = novoServidor();
    }

    private MockWebServer novoServidor() {
        MockWebServer s = new MockWebServer();
        s.useHttps(tls, false);
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest pedido) {
                if (!"/ws".equals(pedido.getPath())) return new MockResponse().setResponseCode(404);
                return new MockResponse().withWebSocketUpgrade(new Conexao());
            }
        });
        return s;
    }

    /** Escuta em gateway.example:443 (o arquivo de hosts o aponta para esta máquina). */
    public void iniciar() throws IOException {
        servidor.start(InetAddress.getByName("gateway.example"), 443);
        System.out.println("gateway: ouvindo wss://gateway.example/ws");
    }

    /** Um relay de `de` para `para` (e-mail, ou "g:<gid>" = todo membro menos `de`). */
    public synchronized void relay(String de, String para, JSONObject corpo) throws JSONException {
        JSONObject m = new JSONObject(corpo.toString())
                .put("type", "relay").put("id", "m" + (++ultimoId)).put("from", de).put("to", para);
        List<String> destinos = new ArrayList<>();
        if (para.startsWith("g:")) {
            for (int i = 0; i < grupos.length(); i++) {
                JSONObject g = grupos.getJSONObject(i);
                if (!g.getString("id").equals(para.substring(2))) continue;
                for (String membro : membros(g)) if (!membro.equals(de)) destinos.add(membro);
            }
        } else {
            destinos.add(para);
        }
        for (String d : destinos) {
            enviados.computeIfAbsent(d, k -> new ArrayList<>()).add(m.toString());
            for (WebSocket s : abertos.getOrDefault(d, List.of())) s.send(m.toString());
        }
    }

    /** Uma linha do console: "de para texto". */
    public void console(String linha) throws JSONException {
        String[] partes = linha.trim().split("\\s+", 3);
        if (partes.length < 3) {
            System.out.println("gateway: use \"de para texto\"");
            return;
        }
        relay(partes[0], partes[1], new JSONObject().put("text", partes[2]));
    }

    /** Quantos sockets de `email` estão abertos. */
    public synchronized int abertos(String email) {
        return abertos.getOrDefault(email, List.of()).size();
    }

    /** Cai e volta, como um reinício do gateway: todo socket aberto cai. */
    public void derrubar() throws IOException {
        synchronized (this) { abertos.clear(); }
        servidor.shutdown();
        servidor = novoServidor();
        iniciar();
    }

    @Override
    public void close() throws IOException {
        servidor.shutdown();
    }

    private synchronized void pronto(WebSocket socket, String sessao) throws JSONException {
        String email = sessao.isEmpty() ? "" : sessoes.optString(sessao, "");
        if (email.isEmpty()) {
            socket.send(new JSONObject().put("type", "error").put("reason", "auth").toString());
            socket.close(1008, "auth");
            return;
        }
        socket.send(new JSONObject().put("type", "ready").put("email", email).toString());
        JSONArray dele = new JSONArray();
        for (int i = 0; i < grupos.length(); i++) {
            JSONObject g = grupos.getJSONObject(i);
            if (membros(g).contains(email))
                dele.put(new JSONObject().put("id", g.getString("id")).put("name", g.getString("name")));
        }
        socket.send(new JSONObject().put("type", "groups_list").put("groups", dele).toString());
        for (String m : enviados.getOrDefault(email, List.of())) socket.send(m);
        abertos.computeIfAbsent(email, k -> new ArrayList<>()).add(socket);
    }

    private static List<String> membros(JSONObject grupo) throws JSONException {
        JSONArray lista = grupo.getJSONArray("members");
        List<String> membros = new ArrayList<>();
        for (int i = 0; i < lista.length(); i++) membros.add(lista.getString(i));
        return membros;
    }

    private synchronized void fechou(WebSocket socket) {
        for (List<WebSocket> lista : abertos.values()) lista.remove(socket);
    }

    private final class Conexao extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String texto) {
            try {
                JSONObject o = new JSONObject(texto);
                if ("hello".equals(o.optString("type"))) pronto(socket, o.optString("session"));
            } catch (JSONException e) {
                socket.close(1003, "json");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int codigo, String motivo) {
            socket.close(1000, null);
            fechou(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response r) {
            fechou(socket);
        }
    }
}
