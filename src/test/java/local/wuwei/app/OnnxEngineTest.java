/*
 * Loads the small test models through OnnxEngine.carregar, feeds it a base64 PNG with or without a
 * data: prefix, and checks the floats classificar and pose return. carregar gives an empty string
 * on success and an error message otherwise. classificar and pose return an empty array on failure
 * instead of throwing. Native graphics mode decodes the PNG with real Android bitmap code. Each
 * test unloads the model afterwards, since the loaded model is static state.
 */
package local.wuwei.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Com os modelos mínimos de src/test/modelos (fazer.py) e um PNG de uma cor só (200, 100, 50). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnnxEngineTest {
    private static final File MODELOS = new File("src/test/modelos");

    private static String png() throws Exception {
        return Base64.encodeToString(Files.readAllBytes(new File(MODELOS, "cor.png").toPath()), Base64.NO_WRAP);
    }

    @After
    public void descarrega() {
        OnnxEngine.descarregar();
    }

    @Test
    public void classificaEmNchwNormalizado() throws Exception {
        assertEquals("", OnnxEngine.carregar(new File(MODELOS, "medias.onnx")));
        assertTrue(OnnxEngine.estaCarregado());
        assertEquals("medias.onnx", OnnxEngine.modeloCarregado());
        // The model takes a square input of side 4.
        assertEquals(4, OnnxEngine.ladoEsperado());

        // In a one-color image every pixel of a channel is equal, so each output is that channel
        // scaled to 0..1 and normalized with mean 0.5 and std 0.25. For red: 200/255 ≈ 0.784,
        // minus 0.5 is 0.284, divided by 0.25 ≈ 1.137.
        float[] esperado = {(200 / 255f - 0.5f) / 0.25f, (100 / 255f - 0.5f) / 0.25f, (50 / 255f - 0.5f) / 0.25f};
        assertArrayEquals(esperado, OnnxEngine.classificar("data:image/png;base64," + png(), 0.5f, 0.25f), 1e-4f);
        // Bare base64 without the data: prefix must give the same result.
        assertArrayEquals(esperado, OnnxEngine.classificar(png(), 0.5f, 0.25f), 1e-4f);
    }

    @Test
    public void poseDevolveOsPixelsNhwcAchatados() throws Exception {
        assertEquals("", OnnxEngine.carregar(new File(MODELOS, "pixels.onnx")));
        // pose gets raw 0..255 values in NHWC order, so the flat output repeats 200, 100, 50 for
        // each of the 16 pixels of the 4×4 input.
        float[] esperado = new float[4 * 4 * 3];
        for (int i = 0; i < esperado.length; i += 3) {
            esperado[i] = 200;
            esperado[i + 1] = 100;
            esperado[i + 2] = 50;
        }
        assertArrayEquals(esperado, OnnxEngine.pose("data:image/png;base64," + png()), 0f);
    }

    @Test
    public void falhasDevolvemAMensagemOuNada() throws Exception {
        // With no model loaded, both calls return empty arrays.
        assertEquals(0, OnnxEngine.classificar(png(), 0.5f, 0.25f).length);
        assertEquals(0, OnnxEngine.pose(png()).length);

        // A Python script is not a model, so loading fails with a message and leaves nothing
        // loaded.
        String erro = OnnxEngine.carregar(new File(MODELOS, "fazer.py"));
        assertNotEquals("", erro);
        assertFalse(OnnxEngine.estaCarregado());
        assertNull(OnnxEngine.modeloCarregado());

        OnnxEngine.carregar(new File(MODELOS, "medias.onnx"));
        String naoImagem = Base64.encodeToString("não é imagem".getBytes(), Base64.NO_WRAP);
        assertEquals(0, OnnxEngine.classificar(naoImagem, 0.5f, 0.25f).length);
        // A malformed data URL also gives an empty array.
        assertEquals(0, OnnxEngine.pose("data:,%%%").length);
        OnnxEngine.descarregar();
        assertFalse(OnnxEngine.estaCarregado());
    }
}
