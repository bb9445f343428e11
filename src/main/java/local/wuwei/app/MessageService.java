package local.wuwei.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço de notificações do wuwei.
 *
 * Mantém um WebSocket aberto com o gateway, se apresenta com `hello` e a sessão
 * salva, e recebe as mensagens. Quando `from` não é o próprio usuário e a conversa
 * não está aberta na tela, monta a notificação nativa (MessagingStyle).
 * Roda como foreground service.
 */
public class MessageService extends Service {

    private static final String TAG = "wuwei-notif";

    static final String CH_MESSAGES = "wuwei_mensagens"; // "mensagens" — texto+som+vibra
    static final String CH_SERVICE = "wuwei_conexao";    // "conexão" — o aviso obrigatório
    private static final int NOTIF_SERVICE = 1;                   // id fixo (serviço em primeiro plano)
    /**
     * Kept well above NOTIF_SERVICE so conversation ids never take id 1.
     */
    private static final int NOTIF_BASE = 1000;                   // ids de conversa começam aqui

    private static final int SEEN_MAX = 400;                      // ids já vistos (dedupe)
    private static final int STACK_MAX = 6;                       // mensagens por conversa no MessagingStyle
    private static final long BACKOFF_MIN_MS = 1_000;
    private static final long BACKOFF_MAX_MS = 5 * 60_000;

    /** Endereço do gateway WS. O wss:// é aceito pela CA do sistema ou pela CA
     *  do mkcert empacotada em raw/mkcert_rootca.pem. */
    static final String WS_URL = "wss://gateway.example/ws";

    /** Ações do serviço. */
    static final String ACTION_START = "local.wuwei.app.START";
    static final String ACTION_RELOAD = "local.wuwei.app.RELOAD"; // reconecta com a sessão atual
    static final String ACTION_STOP = "local.wuwei.app.STOP";

    /** Intent extra que diz qual conversa abrir ao tocar a notificação. */
    static final String EXTRA_OPEN = "wuwei.open";

    // ---------------------------------------------------------------- estado

    private ScheduledExecutorService sched;
    private OkHttpClient http;
    private WebSocket ws;
    private ScheduledFuture<?> retry;

    /** Rede: reconecta assim que uma rede com internet volta. */
    private ConnectivityManager.NetworkCallback netCallback;

    private volatile boolean running = false;
    private volatile boolean connected = false;
    private long backoffMs = BACKOFF_MIN_MS;
    private final Random jitter = new Random();

    /** ids de mensagem já notificados — atravessa reconexão (persistido, cap). */
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();

    /** Pilha de mensagens por conversa pra montar o MessagingStyle. */
    private final Map<String, Deque<String[]>> stacks = new HashMap<>();

    /** conversa → id da notificação (uma por conversa; atualiza a mesma). */
    private final Map<String, Integer> notifIds = new HashMap<>();

    /** gid → nome do grupo, vindo de "groups_list". */
    private final Map<String, String> groupNames = new HashMap<>();

    private int nextNotifId = NOTIF_BASE;

    // --------------------------------------------------------- ciclo de vida

    /** Sobe o serviço (em primeiro plano a partir do Android 8). */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, MessageService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        sched = Executors.newSingleThreadScheduledExecutor();
        loadSeen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any other branch, STOP included: a service started with
        // startForegroundService must call startForeground soon, or the system stops the app.
        goForeground();
        // A null intent means the system restarted the sticky service, so it counts as START. A
        // null action becomes the text "null", which matches no action and also falls through to
        // the start path.
        String action = intent == null ? ACTION_START : String.valueOf(intent.getAction());

        if (ACTION_STOP.equals(action)) {
            stopEverything();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (AppState.session(this).isEmpty()) {
            Log.i(TAG, "sem sessão salva; aguardando login no WebView");
            disconnect();
            // running stays false here, so any retry already queued exits in connectNow() until a
            // later start finds a session.
            return START_STICKY;
        }
        if (ACTION_RELOAD.equals(action)) {
            // fecha a sessão antiga e reentra com o token atual
            disconnect();
        }
        running = true;
        // Observa a troca de rede: quando a rede volta, reconecta na hora.
        registerNetworkCallback();
        ensureConnected();
        // sticky: o sistema reinicia o serviço se ele for morto.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopEverything();
        if (sched != null) sched.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId) {
        // The system calls this when the foreground service's time limit runs out; the service
        // stops itself instead of letting the system kill it.
        Log.w(TAG, "onTimeout: o sistema encerrou a janela do serviço");
        stopEverything();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // não é serviço de bind; fica rodando por conta própria (sticky)
    }

    private void stopEverything() {
        running = false;
        unregisterNetworkCallback();
        disconnect();
    }

    // -------------------------------------------------------- notificações

    /** Dois canais: UM com som/vibra/número (mensagens) e UM calado (a conexão,
     *  obrigatória para o serviço em primeiro plano). Separados pra o usuário
     *  silenciar o aviso de serviço SEM desligar mensagens — e vice-versa. */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // "mensagens": texto + SOM + VIBRAÇÃO + número no ícone.
        NotificationChannel msgs = new NotificationChannel(
                CH_MESSAGES,
                getString(R.string.ch_messages),
                NotificationManager.IMPORTANCE_HIGH);
        msgs.setDescription(getString(R.string.ch_messages_desc));
        msgs.enableVibration(true);
        msgs.setShowBadge(true); // o número no ícone
        // Once a channel exists, later calls only update its name and description; importance,
        // vibration and badge stay as the user or the first creation left them.
        nm.createNotificationChannel(msgs);

        // "conexão": o aviso em primeiro plano OBRIGATÓRIO. Calado, sem badge.
        NotificationChannel conn = new NotificationChannel(
                CH_SERVICE,
                getString(R.string.ch_service),
                NotificationManager.IMPORTANCE_MIN);
        conn.setDescription(getString(R.string.ch_service_desc));
        conn.setShowBadge(false);
        nm.createNotificationChannel(conn);
    }

    /** Texto da persistente conforme o estado real da conexão. */
    private String estadoConexao() {
        if (connected) return getString(R.string.svc_text);
        if (AppState.session(this).isEmpty())
            return "sem conexão — entre no app";
        return "sem conexão — tentando reconectar";
    }

    /** Atualiza a notificação persistente do serviço com o estado da conexão. */
    private void atualizaNotificacaoEstado() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            // Reposting under id 1 replaces the foreground notification's text in place.
            nm.notify(NOTIF_SERVICE, construirNotificacaoServico());
        } catch (Exception e) {
            Log.w(TAG, "não deu para atualizar a notificação do serviço", e);
        }
    }

    private Notification construirNotificacaoServico() {
        return new NotificationCompat.Builder(this, CH_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_wuwei)
                .setContentTitle(getString(R.string.svc_title))
                .setContentText(estadoConexao())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openAppIntent(null, 0))
                .build();
    }

    // ---------------------------------------------- fechar o app não mata o serviço

    /**
     * O usuário deslizou o app da lista de recentes: agenda um START do serviço
     * para daqui a pouco, pra ele voltar caso seja encerrado junto.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "app fechado pelo usuário; reagendando o serviço");
        try {
            Intent volta = new Intent(this, MessageService.class).setAction(ACTION_START);
            // ONE_SHOT: the PendingIntent can fire only once.
            PendingIntent pi = PendingIntent.getService(this, 1, volta,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = getSystemService(AlarmManager.class);
            if (am != null) {
                // ELAPSED_REALTIME: relógio desde o boot, sem acordar o aparelho.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2_000, pi);
            }
        } catch (Exception e) {
            Log.w(TAG, "não consegui reagendar o serviço", e);
        }
        super.onTaskRemoved(rootIntent);
    }

    /** Torna o serviço foreground — obrigatório, com a notificação persistente. */
    private void goForeground() {
        Notification n = construirNotificacaoServico();
        int type = 0;
        // Special-use from Android 14, data sync from Android 10 to 13; older versions take no
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        try {
            ServiceCompat.startForeground(this, NOTIF_SERVICE, n, type);
        } catch (Exception e) {
            Log.e(TAG, "startForeground recusado", e);
        }
    }

    // ---------------------------------------------------------- rede nativa

    /** Uma checagem a ser aplicada em uma das gerências de confiança. */
    private interface Checagem {
        void em(X509ExtendedTrustManager gerencia) throws CertificateException;
    }

    /**
     * Soma a confiança do mkcert à do SISTEMA: tenta o sistema primeiro e, se ele
     * recusar, o mkcert. Se os dois recusam, sobe a exceção do SISTEMA.
     */
    private static void somando(X509ExtendedTrustManager sistema,
                                X509ExtendedTrustManager mkcert, Checagem checagem)
            throws CertificateException {
        // The system trust is tried first. The mkcert anchor is consulted only if the system
        // rejects. If both reject, the system's exception is rethrown, and the mkcert error is
        // dropped.
        try {
            checagem.em(sistema);
        } catch (CertificateException doSistema) {
            try {
                checagem.em(mkcert);
            } catch (CertificateException e) {
                throw doSistema;
            }
        }
    }

    private static X509ExtendedTrustManager gerente(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CAs.
        tmf.init(ks); // null = trust do sistema
        TrustManager[] tms = tmf.getTrustManagers();
        // The combined manager below delegates to exactly one X509ExtendedTrustManager per source,
        // so any other shape is refused.
        if (tms.length != 1 || !(tms[0] instanceof X509ExtendedTrustManager))
            throw new IllegalStateException("TrustManager inesperado");
        return (X509ExtendedTrustManager) tms[0];
    }

    /**
     * Cliente OkHttp que aceita a CA do sistema e também a raiz do mkcert
     * empacotada em raw/mkcert_rootca.pem.
     */
    private OkHttpClient client() throws Exception {
        // Built once and reused by every reconnect, so the PEM is read and the trust managers are
        // built only on the first call.
        if (http != null) return http;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> cas;
        try (InputStream in = getResources().openRawResource(R.raw.mkcert_rootca)) {
            cas = cf.generateCertificates(in);
        }
        if (cas.isEmpty()) throw new IllegalStateException("mkcert_rootca.pem vazio");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        int i = 0;
        // The PEM may hold several certificates; each gets its own alias: mkcert0, mkcert1, ….
        for (Certificate c : cas) ks.setCertificateEntry("mkcert" + i++, c);
        X509ExtendedTrustManager doMkcert = gerente(ks);   // âncora local
        X509ExtendedTrustManager doSistema = gerente(null); // âncora do SISTEMA
        // Servidor: sistema primeiro, mkcert depois. Cliente: só o sistema.
        X509ExtendedTrustManager tm = new X509ExtendedTrustManager() {
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo, Socket socket)
                    throws CertificateException { somando(doSistema, doMkcert, g -> g.checkServerTrusted(cadeia, tipo, socket)); }
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo, SSLEngine engine)
                    throws CertificateException { somando(doSistema, doMkcert, g -> g.checkServerTrusted(cadeia, tipo, engine)); }
            public void checkServerTrusted(X509Certificate[] cadeia, String tipo)
                    throws CertificateException { somando(doSistema, doMkcert, g -> g.checkServerTrusted(cadeia, tipo)); }
            // Client certificates are checked only against the system anchors; the mkcert root
            // extends server trust only.
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo, Socket socket)
                    throws CertificateException { doSistema.checkClientTrusted(cadeia, tipo, socket); }
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo, SSLEngine engine)
                    throws CertificateException { doSistema.checkClientTrusted(cadeia, tipo, engine); }
            public void checkClientTrusted(X509Certificate[] cadeia, String tipo)
                    throws CertificateException { doSistema.checkClientTrusted(cadeia, tipo); }
            @Override public X509Certificate[] getAcceptedIssuers() {
                List<X509Certificate> todos = new ArrayList<>();
                Collections.addAll(todos, doSistema.getAcceptedIssuers());
                Collections.addAll(todos, doMkcert.getAcceptedIssuers());
                return todos.toArray(new X509Certificate[0]);
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{ tm }, null);
        http = new OkHttpClient.Builder()
                .sslSocketFactory(ssl.getSocketFactory(), tm)
                .pingInterval(25, TimeUnit.SECONDS) // mantém a conexão viva
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS) // WS fica parada entre mensagens
                .retryOnConnectionFailure(true)
                .build();
        return http;
    }

    // ------------------------------------------------------------ conexão

    private synchronized void ensureConnected() {
        // Only one socket or pending retry at a time. Callers that want a fresh connection must
        // call disconnect() first, as RELOAD does.
        if (ws != null || retry != null) return; // já conectando ou já tem
        connectNow();
    }

    private synchronized void connectNow() {
        if (!running) return;
        String session = AppState.session(this);
        if (session.isEmpty()) {
            Log.i(TAG, "conexão adiada: sem token");
            return;
        }
        // When this runs from the retry timer, cancelRetry() cancels the running future without
        // interrupting it and nulls the field, so ensureConnected() is not blocked by a retry that
        // already fired.
        cancelRetry();
        closeSocket();
        try {
            Request req = new Request.Builder().url(WS_URL).build();
            ws = client().newWebSocket(req, new Listener(session));
            Log.i(TAG, "abrindo " + WS_URL);
        } catch (Exception e) {
            Log.e(TAG, "falha ao montar o cliente TLS", e);
            scheduleRetry();
        }
    }

    private synchronized void disconnect() {
        connected = false;
        cancelRetry();
        closeSocket();
    }

    private void closeSocket() {
        WebSocket w = ws;
        // Clear the field before closing so the listener's socket != ws checks ignore this
        // socket's own onClosed/onFailure; otherwise a deliberate close would schedule a retry.
        ws = null;
        if (w == null) return;
        try { w.close(1000, "bye"); } catch (Exception ignore) { }
        // close() only queues a graceful close frame; cancel() then drops the connection at once
        // instead of waiting for the server to answer.
        w.cancel();
    }

    private void cancelRetry() {
        ScheduledFuture<?> r = retry;
        retry = null;
        if (r != null) r.cancel(false);
    }

    /**
     * Rede voltou: se o serviço está ativo mas desconectado, zera o backoff e
     * reconecta logo em vez de esperar o temporizador do retry.
     */
    private void registerNetworkCallback() {
        if (netCallback != null) return;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        netCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (running && !connected) {
                    // rede acabou de voltar: tenta AGORA, zera o backoff acumulado
                    backoffMs = BACKOFF_MIN_MS;
                    if (sched != null && !sched.isShutdown()) {
                        sched.schedule(() -> {
                            // Um retry pendente espera o backoff antigo com o socket morto em ws,
                            // e o ensureConnected() pararia nele: religa já pelo connectNow().
                            synchronized (MessageService.this) {
                                if (retry != null) connectNow(); else ensureConnected();
                            }
                        }, 500, TimeUnit.MILLISECONDS);
                    }
                }
            }
        };
        try {
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    netCallback);
        } catch (Exception e) {
            Log.w(TAG, "não deu para observar a rede", e);
            netCallback = null;
        }
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && netCallback != null) {
            try { cm.unregisterNetworkCallback(netCallback); } catch (Exception ignore) { }
        }
        netCallback = null;
    }

    private void scheduleRetry() {
        if (!running || sched == null || sched.isShutdown()) return;
        cancelRetry();
        // Wait = current backoff plus 0–499 ms of jitter. The next backoff then doubles, capped at
        // 5 minutes: 1 s, 2 s, 4 s … 256 s, then 300 s from then on.
        long wait = backoffMs + jitter.nextInt(500);
        backoffMs = Math.min(backoffMs * 2, BACKOFF_MAX_MS);
        Log.i(TAG, "religando em " + wait + "ms");
        retry = sched.schedule(this::connectNow, wait, TimeUnit.MILLISECONDS);
    }

    // ----------------------------------------------------- listener do WS

    private class Listener extends WebSocketListener {
        private final String session;
        /**
         * Each socket keeps the session it was opened with, so its hello and saved credentials
         * always use that token, even if the stored one changes.
         */
        Listener(String session) { this.session = session; }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            // apresenta a sessão: só {type, session}
            try {
                JSONObject hello = new JSONObject();
                hello.put("type", "hello");
                hello.put("session", session);
                socket.send(hello.toString());
            } catch (Exception e) {
                Log.e(TAG, "hello falhou", e);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // Events from a socket that has been replaced or closed are ignored, so they cannot
            // change the state of the current connection.
            if (socket != ws) return; // socket velho (trocado de token / fechado)
            try {
                JSONObject o = new JSONObject(text);
                String type = o.optString("type");
                if ("ready".equals(type)) {
                    connected = true;
                    atualizaNotificacaoEstado();
                    // A confirmed session resets the backoff, so the next drop retries after about
                    // 1 s.
                    backoffMs = BACKOFF_MIN_MS;
                    // identidade confirmada pelo servidor: guarda junto com a sessão
                    String email = o.optString("email");
                    if (!email.isEmpty()) {
                        // The session is saved paired with the identity the server confirmed; an
                        // empty email leaves the stored credentials as they were.
                        AppState.saveCredentials(MessageService.this, session, email);
                    }
                    Log.i(TAG, "conectado como " + email);
                } else if ("groups_list".equals(type)) {
                    // mapa gid → nome pra rotular a notificação de grupo.
                    JSONArray gs = o.optJSONArray("groups");
                    if (gs != null) {
                        // Locked because notifyMessage reads groupNames from another thread.
                        // Entries without an id or a name are skipped; ids are stored lowercased.
                        synchronized (groupNames) {
                            for (int i = 0; i < gs.length(); i++) {
                                JSONObject g = gs.optJSONObject(i);
                                if (g == null) continue;
                                String gid = g.optString("id", "");
                                String gname = g.optString("name", "");
                                if (!gid.isEmpty() && !gname.isEmpty())
                                    groupNames.put(gid.toLowerCase(), gname);
                            }
                        }
                    }
                } else if ("relay".equals(type)) {
                    onRelay(o);
                } else if ("error".equals(type)) {
                    Log.w(TAG, "servidor recusou: " + o.optString("reason"));
                    if ("auth".equals(o.optString("reason"))) {
                        // sessão recusada: segura o backoff lá em cima
                        backoffMs = BACKOFF_MAX_MS;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "mensagem ilegível", e);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response r) {
            // Uma falha rápida pode chegar antes de o connectNow() guardar o socket em ws:
            // o lock do serviço espera essa atribuição.
            synchronized (MessageService.this) {
                if (socket != ws) return;
                connected = false;
                atualizaNotificacaoEstado();
                Log.w(TAG, "conexão caiu: " + t);
                scheduleRetry();
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            if (socket != ws) return;
            connected = false;
            atualizaNotificacaoEstado();
            Log.i(TAG, "conexão fechada (" + code + " " + reason + ")");
            scheduleRetry();
        }
    }

    // ------------------------------------------------------- mensagem nova

    private void onRelay(JSONObject m) {
        String id = m.optString("id");
        String from = m.optString("from").toLowerCase();
        String to = m.optString("to").toLowerCase();
        if (from.isEmpty()) return;

        // própria mensagem não se notifica
        String me = AppState.email(this);
        if (!me.isEmpty() && me.equalsIgnoreCase(from)) return;

        // dedupe: o mesmo id pode chegar mais de uma vez (ex.: reconexão)
        if (!id.isEmpty() && !markSeen(id)) return;

        // conversa: grupo = to "g:<gid>"; DM = o remetente.
        String conv = to.startsWith("g:") ? to : from;

        // conversa aberta NA TELA, app em primeiro plano → não notifica.
        if (AppState.activityForeground) {
            String open = AppState.currentPath;
            String path = AppState.convPath(me, conv);
            if (!path.isEmpty() && path.equals(open)) {
                Log.i(TAG, "conversa aberta na tela; sem notificação para " + id);
                return;
            }
        }
        notifyMessage(conv, from, bodyOf(m));
    }

    private String bodyOf(JSONObject m) {
        String text = m.optString("text", "").trim();
        // Example: a 300-character text becomes its first 240 characters plus "…" (241 in total).
        if (!text.isEmpty()) return text.length() > 240 ? text.substring(0, 240) + "…" : text;
        // An "audio" object wins over any attachment; with no text, audio or attachment, a generic
        // "new message" label is used.
        if (m.optJSONObject("audio") != null) return getString(R.string.msg_audio);
        JSONObject att = m.optJSONObject("attachment");
        if (att != null) {
            String mime = att.optString("mime", "");
            if (mime.startsWith("image/")) return getString(R.string.msg_image);
            if (mime.startsWith("audio/")) return getString(R.string.msg_audio);
            return getString(R.string.msg_file);
        }
        return getString(R.string.msg_new);
    }

    private void notifyMessage(String conv, String from, String body) {
        Deque<String[]> stack;
        synchronized (stacks) {
            stack = stacks.get(conv);
            if (stack == null) { stack = new ArrayDeque<>(); stacks.put(conv, stack); }
            stack.addLast(new String[]{ from, body });
            while (stack.size() > STACK_MAX) stack.removeFirst();
        }

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName(getString(R.string.me)).build());
        if (conv.startsWith("g:")) {
            // grupo: o nome do grupo no topo, guardado pelo gid sem o prefixo "g:".
            // Sem nome conhecido, cai no próprio gid.
            String nome;
            synchronized (groupNames) { nome = groupNames.get(conv.substring(2)); }
            // Example: conv "g:abc" with no known name shows "abc".
            style.setConversationTitle(nome != null ? nome : conv.substring(2));
            style.setGroupConversation(true);
        }
        List<String[]> snapshot;
        // Copied under the lock so another incoming message cannot change the deque while the
        // style is built.
        synchronized (stacks) { snapshot = new ArrayList<>(stack); }
        for (String[] line : snapshot) {
            // Every line gets the time of this rebuild, not the time it arrived.
            style.addMessage(line[1], System.currentTimeMillis(),
                    new Person.Builder().setName(line[0]).setKey(line[0]).build());
        }

        // The same id per conversation makes each new message replace that conversation's
        // notification instead of adding a new one.
        int id = notifId(conv);
        Notification n = new NotificationCompat.Builder(this, CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_wuwei)
                .setColor(getColor(R.color.ic_launcher_background))
                .setContentTitle(from)
                .setContentText(body)
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setGroup("wuwei/" + conv)
                .setContentIntent(openAppIntent(conv, id))
                .build();

        try {
            NotificationManagerCompat.from(this).notify(id, n);
            Log.i(TAG, "notificação postada: conv=" + conv + " de=" + from);
        } catch (SecurityException e) {
            Log.w(TAG, "sem permissão para notificar", e);
        }
    }

    /** id estável por conversa → a notificação daquela conversa se atualiza. */
    private int notifId(String conv) {
        synchronized (notifIds) {
            Integer id = notifIds.get(conv);
            // Ids start at 1000 and are never reused while the process lives, so they cannot
            // collide with the service notification's id 1.
            if (id == null) { id = nextNotifId++; notifIds.put(conv, id); }
            return id;
        }
    }

    /**
     * Abre o MainActivity; se houver conversa, ela vai no extra EXTRA_OPEN.
     */
    private PendingIntent openAppIntent(String conv, int requestCode) {
        Intent i = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (conv != null) i.putExtra(EXTRA_OPEN, conv);
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code; IMMUTABLE keeps the extras from being changed by the sender.
        return PendingIntent.getActivity(this, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ----------------------------------------------------- dedupe / persistência

    private void loadSeen() {
        String saved = AppState.seenIds(this);
        if (saved.isEmpty()) return;
        synchronized (seen) {
            // Stored as a comma-joined list; empty pieces from stray commas are skipped.
            for (String s : saved.split(",")) if (!s.isEmpty()) seen.add(s);
        }
    }

    /** @return true se o id é novo (e o marca como visto); false se já era. */
    private boolean markSeen(String id) {
        String joined;
        synchronized (seen) {
            if (seen.contains(id)) return false;
            seen.add(id);
            // Iteration order is insertion order, so this evicts the oldest ids and keeps the
            // newest 400.
            while (seen.size() > SEEN_MAX) {
                seen.remove(seen.iterator().next());
            }
            // Joined inside the lock so the saved text matches the set; the write happens outside
            // the lock.
            joined = TextUtils.join(",", seen);
        }
        // The whole set is rewritten on every new id, so it survives a restart of the process.
        AppState.saveSeenIds(this, joined);
        return true;
    }
}
