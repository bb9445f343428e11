/*
 * Checks AppState's normalization: saveCredentials trims the session, trims and lowercases the
 * e-mail, and returns true only when the stored pair changes. convHash gives 16 lowercase hex
 * digits that depend on argument order, and convPath prefixes /r/.
 */
package local.wuwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveCredentialsLimpaEDizSoQuandoMuda() {
        assertTrue(AppState.saveCredentials(app, " s1 ", " Eu@Example.COM "));
        assertEquals("s1", AppState.session(app));
        assertEquals("eu@example.com", AppState.email(app));
        // Differs from the stored pair only in case and spacing, so it counts as unchanged.
        assertFalse(AppState.saveCredentials(app, "s1", "EU@example.com"));
        assertTrue(AppState.saveCredentials(app, "s2", "eu@example.com"));
        // Null for both is a change, and the session then reads as an empty string.
        assertTrue(AppState.saveCredentials(app, null, null));
        assertEquals("", AppState.session(app));
    }

    @Test
    public void convHashTem16HexEDependeDaOrdem() {
        String h = AppState.convHash("a@x", "b@x");
        assertTrue(h, h.matches("[0-9a-f]{16}"));
        assertNotEquals(h, AppState.convHash("b@x", "a@x"));
        assertEquals("/r/" + h, AppState.convPath("a@x", "b@x"));
    }
}
