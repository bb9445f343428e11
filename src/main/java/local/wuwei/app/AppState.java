/*
 * Keeps app-wide state in one private SharedPreferences file: the saved session and email, a
 * joined string of seen ids, and a flag for whether the battery request was already made. It also
 * holds two volatile statics that other threads can read. It derives a conversation path by
 * hashing the pair of emails. Every write uses apply(), so the write to disk happens later, not
 * during the call.
 */
package local.wuwei.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class AppState {
    private AppState() {}

    private static final String PREFS = "wuwei";
    private static final String KEY_BATERIA = "pediu_bateria";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SEEN = "seen_ids";
    private static final String KEY_EMAIL = "email";

    /** A conversa que está na tela agora. */
    static volatile String currentPath = "/";
    /** A activity é a que está visível. */
    static volatile boolean activityForeground = false;

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean jaPediuBateria(Context ctx) {
        return prefs(ctx).getBoolean(KEY_BATERIA, false);
    }

    static void marcarPediuBateria(Context ctx) {
        prefs(ctx).edit().putBoolean(KEY_BATERIA, true).apply();
    }

    static String session(Context ctx) {
        return prefs(ctx).getString(KEY_SESSION, "");
    }

    static String email(Context ctx) {
        return prefs(ctx).getString(KEY_EMAIL, "");
    }

    /** Devolve true se mudou a conta em relação à última gravada. */
    static boolean saveCredentials(Context ctx, String session, String email) {
        SharedPreferences p = prefs(ctx);
        String oldS = p.getString(KEY_SESSION, "");
        String oldE = p.getString(KEY_EMAIL, "");
        String s = session == null ? "" : session.trim();
        String e = email == null ? "" : email.trim().toLowerCase();
        if (oldS.equals(s) && oldE.equals(e)) return false;
        p.edit().putString(KEY_SESSION, s).putString(KEY_EMAIL, e).apply();
        return true;
    }

    /** Ids já vistos, juntos numa string. */
    static String seenIds(Context ctx) {
        return prefs(ctx).getString(KEY_SEEN, "");
    }

    static void saveSeenIds(Context ctx, String joined) {
        prefs(ctx).edit().putString(KEY_SEEN, joined).apply();
    }

    /** Hash do par de e-mails: primeiros 8 bytes do SHA-256, 16 hex. */
    static String convHash(String myEmail, String contact) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The order of the arguments matters: (a, b) hashes "a::b" and (b, a) hashes "b::a",
            // so the two give different paths.
            byte[] d = md.digest((myEmail + "::" + contact).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(16);
            // Each of the first 8 digest bytes becomes two hex digits, giving 16 characters. The &
            // 0xF is needed because >> on a byte keeps its sign: -1 >> 4 is still -1, and masking
            // turns it into 15, which is 'f'.
            for (int i = 0; i < 8; i++) {
                sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(d[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // If no digest can be made, the result is an empty string, and convPath returns "" in
            // that case.
            return "";
        }
    }

    static String convPath(String myEmail, String contact) {
        String h = convHash(myEmail, contact);
        return h.isEmpty() ? "" : "/r/" + h;
    }
}
