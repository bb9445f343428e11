package local.wuwei.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Ponte para os métodos nativos do motor.
 *
 * A biblioteca nativa é roteada por CPU: iniciar() lê /proc/cpuinfo e tenta
 * subir do mais rápido para o mais compatível.
 */
public final class LlmEngine {
    private static final String TAG = "wuwei-llm";

    /** Ordem de tentativa: do mais rápido ao mais compatível. */
    private static final String[] VARIANTES = {
            "wuweillm_v8_2_dotprod_i8mm",
            "wuweillm_v8_2_dotprod",
            "wuweillm_v8_2",
            "wuweillm_v8",
            "wuweillm_x86_64",
    };

    /**
     * Written only inside the synchronized iniciar(); once carregada or motivoDaFalha is set, the
     * outcome is final.
     */
    private static boolean carregada = false;
    private static String variante = null;
    private static String motivoDaFalha = null;

    private LlmEngine() {}

    /** Token a token recebido durante a geração. */
    public interface Ouvinte {
        /** Pedacinho novo da saída. */
        void aoToken(String token);
    }

    /**
     * Carrega a melhor variante que o processador aguenta.
     * Idempotente: chamar duas vezes não recarrega nada.
     *
     * @return true se uma variante carregou; false se nenhuma carregou (ver
     *         motivoDaFalha()).
     */
    public static synchronized boolean iniciar() {
        if (carregada) return true;
        // A failure is final: later calls return false at once and never retry the load.
        if (motivoDaFalha != null) return false;

        String cpuinfo = lerCpuInfo();
        // Either spelling counts as dot-product support. If cpuinfo can't be read the string is
        // empty, both flags are false, and only v8_2, v8 and x86_64 are tried.
        boolean temDotProd = cpuinfo.contains("asimddp") || cpuinfo.contains("dotprod");
        boolean temI8mm = cpuinfo.contains("i8mm");

        Log.i(TAG, "cpu: dotprod=" + temDotProd + " i8mm=" + temI8mm);

        for (String nome : VARIANTES) {
            // Pula as variantes cujas instruções o processador não anuncia.
            if (!nome.endsWith("x86_64")) {
                // Only the i8mm and dotprod names are filtered; v8_2 and v8 are always attempted
                // and left to loadLibrary to refuse.
                if (nome.contains("i8mm") && !temI8mm) continue;
                if (nome.contains("dotprod") && !temDotProd) continue;
            }
            // Throwable is caught because a refused library surfaces as UnsatisfiedLinkError, an
            // Error; the loop then falls back to the next, more compatible variant.
            try {
                System.loadLibrary(nome);
                carregada = true;
                variante = nome;
                Log.i(TAG, "motor carregado: " + nome);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "variante recusada: " + nome + " (" + t.getMessage() + ")");
            }
        }
        // Reached only when every variant was skipped or refused; varianteEmUso() stays null.
        motivoDaFalha = "nenhuma variante do motor carregou neste processador";
        Log.e(TAG, motivoDaFalha);
        return false;
    }

    /** Lê só as linhas "Features:" do /proc/cpuinfo, minúsculas. */
    private static String lerCpuInfo() {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String linha;
            while ((linha = r.readLine()) != null) {
                String min = linha.toLowerCase();
                // Matching lines are joined with no separator, so the flag checks above are plain
                // substring searches over this text.
                if (min.startsWith("features")) sb.append(min);
            }
        } catch (IOException e) {
            Log.w(TAG, "não deu para ler /proc/cpuinfo: " + e.getMessage());
        }
        return sb.toString();
    }

    /** Variante em uso, ou null antes do iniciar(). */
    public static String varianteEmUso() {
        return variante;
    }

    /** Por que o motor não subiu, ou null. */
    public static String motivoDaFalha() {
        return motivoDaFalha;
    }

    // ===== Modelo e geração =====
    static native String nativeVersao();
    static native String nativeCarregar(String caminhoGguf, int nCtx, int nThreads, int nBatch);
    static native boolean nativeCarregado();
    static native void nativeDescarregar();
    static native String nativeGerar(String prompt, int maxTokens, float temp, Ouvinte ouvinte);
    static native void nativeParar();

    // ===== Embeddings =====
    static native boolean nativeEmbeddingsCarregado();
    static native String nativeCarregarEmbeddings(String caminhoGguf, int nThreads);
    static native void nativeDescarregarEmbeddings();
    static native float[] nativeEmbedding(String texto);

    // ===== Contexto e estado =====
    static native int nativeContexto();
    static native String nativeFormatarChat(String mensagensJson);
    static native String nativeIngerir(String textoCru);
    static native String nativePrefill();
    static native String nativeProgressoDaIngestao();
    static native int nativeCarregarEstado(String path);
    static native String nativeSalvarEstado(String path);
}
