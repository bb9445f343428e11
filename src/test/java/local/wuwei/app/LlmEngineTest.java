/*
 * Checks that LlmEngine.iniciar loads the library variant matching os.arch and reports no failure
 * reason. A second iniciar must also succeed without loading again, counted by the motor carregado
 * lines under the wuwei-llm tag.
 */
package local.wuwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Carrega o stand-in de stubs/llm, que o build compila para a variante desta máquina. */
@RunWith(RobolectricTestRunner.class)
public class LlmEngineTest {
    @Test
    public void carregaAVarianteDestaMaquinaUmaVez() {
        // Any architecture other than aarch64 expects the x86_64 variant.
        String esperada = "aarch64".equals(System.getProperty("os.arch")) ? "wuweillm_v8" : "wuweillm_x86_64";
        assertTrue(LlmEngine.iniciar());
        assertEquals(esperada, LlmEngine.varianteEmUso());
        assertNull(LlmEngine.motivoDaFalha());

        assertTrue(LlmEngine.iniciar());
        long carregou = ShadowLog.getLogsForTag("wuwei-llm").stream()
                .filter(l -> l.msg.startsWith("motor carregado")).count();
        assertEquals(1, carregou);
    }
}
