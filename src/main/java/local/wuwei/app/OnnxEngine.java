package local.wuwei.app;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Motor de inferência local via ONNX Runtime, rodando na CPU.
 *
 * Mantém uma única sessão aberta por vez; carregar fecha a anterior.
 * - classificar(dataUrl,media,desvio): tensor float [1,3,H,W] NCHW
 *   normalizado ((pixel/255 - média) / desvio), retorna a primeira saída
 *   como float[].
 * - pose(dataUrl): tensor int32 RGB [1,H,W,3] (0..255), retorna a primeira
 *   saída achatada como array plano de floats.
 *
 * Todos os métodos públicos são sincronizados no singleton.
 */
public final class OnnxEngine {

    private static final String TAG = "wuwei-onnx";

    private static OrtEnvironment ambiente;
    private static OrtSession sessao;
    private static String carregado = null;
    /** Resolução esperada de entrada do modelo (lida da metadata da sessão
     * quando disponível; 224 por padrão). */
    private static int lado = 224;
    private static String nomeDaEntrada = "pixel_values";
    /** true se o modelo declara entrada [1,H,W,3] NHWC em vez de [1,3,H,W] NCHW. */
    private static boolean nhwc = false;
    /** true se o tipo de elemento da entrada declarada é int32. */
    private static boolean entradaInteira = false;

    private OnnxEngine() {
    }

    /** Abre a sessão do .onnx informado (fecha a anterior). Lê nome, forma e
     * tipo da primeira entrada a partir da metadata do modelo. Retorna "" em
     * caso de sucesso ou a mensagem do erro. */
    public static synchronized String carregar(File arquivo) {
        try {
            // Closing first means a failed load never leaves the old session in place. The
            // environment is created once and reused by every later load.
            descarregar();
            if (ambiente == null) ambiente = OrtEnvironment.getEnvironment();
            // As opções só servem para criar a sessão; fechadas logo depois, com sucesso ou falha.
            try (OrtSession.SessionOptions opcoes = new OrtSession.SessionOptions()) {
                // Metade dos núcleos disponíveis, no mínimo 1.
                opcoes.setIntraOpNumThreads(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
                sessao = ambiente.createSession(arquivo.getAbsolutePath(), opcoes);
            }

            Iterator<Map.Entry<String, NodeInfo>> entradas = sessao.getInputInfo().entrySet().iterator();
            if (entradas.hasNext()) {
                Map.Entry<String, NodeInfo> primeiraEntrada = entradas.next();
                nomeDaEntrada = primeiraEntrada.getKey();
                if (primeiraEntrada.getValue().getInfo() instanceof TensorInfo info) {
                    long[] forma = info.getShape();
                    if (forma.length == 4) {
                        // NHWC: [1,H,W,3] -> lado no índice 1. Caso contrário
                        // ([1,3,H,W] NCHW) o lado é lido do índice 3.
                        nhwc = forma[3] == 3 && forma[1] != 3;
                        long altura = nhwc ? forma[1] : forma[3];
                        // A dynamic dimension is reported as non-positive, so lado keeps its
                        // previous value (224 on a first load). The same holds when the shape is
                        // not 4-D.
                        if (altura > 0) lado = (int) altura;
                    }
                    entradaInteira = info.type == OnnxJavaType.INT32;
                }
            }
            carregado = arquivo.getName();
            Log.i(TAG, "carregado " + carregado + " (entrada " + nomeDaEntrada + ", lado " + lado + ")");
            return "";
        } catch (Throwable t) {
            Log.e(TAG, "falha ao carregar", t);
            // After any failure estaCarregado() returns false. A throwable without a message
            // returns the string "null", never "".
            descarregar();
            return String.valueOf(t.getMessage());
        }
    }

    public static synchronized void descarregar() {
        try {
            if (sessao != null) sessao.close();
        } catch (Exception e) {
            Log.w(TAG, "erro fechando sessão: " + e.getMessage());
        }
        sessao = null;
        carregado = null;
    }

    public static synchronized boolean estaCarregado() {
        return sessao != null;
    }

    public static synchronized String modeloCarregado() {
        return carregado;
    }

    public static synchronized int ladoEsperado() {
        return lado;
    }

    /**
     * Detecção de pose — passa o tensor int32 RGB [1,H,W,3] (0..255, sem
     * normalizar) e devolve a primeira saída achatada como um array plano
     * de floats.
     */
    public static synchronized float[] pose(String dataUrlImagem) {
        // An empty array means no session, an undecodable image or any failure. Callers cannot
        // tell these apart.
        if (sessao == null) return new float[0];
        try {
            Bitmap original = decodificar(dataUrlImagem);
            if (original == null) return new float[0];
            // The image is stretched to a lado x lado square without keeping its aspect ratio.
            Bitmap redim = Bitmap.createScaledBitmap(original, lado, lado, true);
            int n = lado * lado;
            int[] argb = new int[n];
            redim.getPixels(argb, 0, lado, 0, 0, lado, lado);

            long[] forma = new long[]{1, lado, lado, 3};
            int[] intDados = new int[n * 3];
            for (int i = 0; i < n; i++) {
                int px = argb[i];
                // getPixels yields ARGB ints. Alpha is dropped and channels are interleaved, so
                // pixel i fills indices 3i, 3i+1 and 3i+2.
                intDados[i * 3] = (px >> 16) & 0xFF;
                intDados[i * 3 + 1] = (px >> 8) & 0xFF;
                intDados[i * 3 + 2] = px & 0xFF;
            }

            // Closing the result is fine because achatar copies the values into a new array first.
            try (OnnxTensor tensor = OnnxTensor.createTensor(ambiente, IntBuffer.wrap(intDados), forma);
                 OrtSession.Result saida = sessao.run(Collections.singletonMap(nomeDaEntrada, tensor))) {
                return achatar(saida.get(0).getValue());
            }
        } catch (Throwable t) {
            Log.e(TAG, "falha na pose", t);
            return new float[0];
        }
    }

    /** Achata recursivamente qualquer profundidade de float[] aninhado. */
    private static float[] achatar(Object entrada) {
        List<Float> lista = new ArrayList<>();
        empilhar(entrada, lista);
        float[] out = new float[lista.size()];
        for (int i = 0; i < out.length; i++) out[i] = lista.get(i);
        return out;
    }

    /**
     * Only float arrays, nested Object arrays and Float values are collected. Other element types
     * are skipped, so a non-float output flattens to an empty or partial array.
     */
    private static void empilhar(Object no, List<Float> saida) {
        if (no instanceof float[]) {
            for (float v : (float[]) no) saida.add(v);
        } else if (no instanceof Object[]) {
            for (Object filho : (Object[]) no) empilhar(filho, saida);
        } else if (no instanceof Float) {
            saida.add((Float) no);
        }
    }

    /**
     * Classifica uma imagem. dataUrlImagem vem como "data:...;base64,…" ou só
     * o base64. mean/std são aplicados igualmente aos três canais. Retorna a
     * primeira linha da primeira saída do modelo (ou a saída inteira se ela
     * for unidimensional), sem pós-processamento.
     */
    public static synchronized float[] classificar(String dataUrlImagem, float mean, float std) {
        if (sessao == null) return new float[0];
        try {
            Bitmap original = decodificar(dataUrlImagem);
            if (original == null) return new float[0];
            Bitmap redim = Bitmap.createScaledBitmap(original, lado, lado, true);

            // [1,3,H,W] NCHW, canal R depois G depois B, normalizado.
            int n = lado * lado;
            float[] dados = new float[3 * n];
            int[] argb = new int[n];
            redim.getPixels(argb, 0, lado, 0, 0, lado, lado);
            for (int i = 0; i < n; i++) {
                int px = argb[i];
                // With mean 0.5 and std 0.5, pixel 255 maps to 1 and pixel 0 to -1. A std of 0
                // gives infinities or NaN, not an exception.
                dados[i] = (((px >> 16) & 0xFF) / 255f - mean) / std;           // R
                dados[n + i] = (((px >> 8) & 0xFF) / 255f - mean) / std;        // G
                dados[2 * n + i] = ((px & 0xFF) / 255f - mean) / std;           // B
            }

            try (OnnxTensor tensor = OnnxTensor.createTensor(ambiente, FloatBuffer.wrap(dados), new long[]{1, 3, lado, lado});
                 OrtSession.Result saida = sessao.run(Collections.singletonMap(nomeDaEntrada, tensor))) {
                Object valor = saida.get(0).getValue();
                if (valor instanceof float[][]) {
                    // Only batch row 0 is returned.
                    return ((float[][]) valor)[0];
                }
                if (valor instanceof float[]) {
                    return (float[]) valor;
                }
                Log.w(TAG, "saída em formato inesperado: " + valor.getClass());
                return new float[0];
            }
        } catch (Throwable t) {
            Log.e(TAG, "falha ao classificar", t);
            return new float[0];
        }
    }

    private static Bitmap decodificar(String dataUrl) {
        if (dataUrl == null) return null;
        String base64 = dataUrl;
        // Everything up to the first comma is dropped. Without a comma the whole string is treated
        // as base64.
        int virg = dataUrl.indexOf(',');
        if (virg >= 0) base64 = dataUrl.substring(virg + 1);
        // Invalid base64 throws here, and the callers' catch turns that into an empty result.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Returns null for bytes that are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
