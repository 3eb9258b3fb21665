/*
 * Launches MainActivity and checks that the bridge holds both printer plug-ins and that the
 * WebView loaded the bridge's app URL. It also checks each id in the generated R class against the
 * id the resources return for that field's name and type.
 */
package app.telmeno.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPrinterPlugins() {
        RunningApp app = new RunningApp();
        assertNotNull(app.bridge.getPlugin("UsbEscPos").getInstance());
        assertNotNull(app.bridge.getPlugin("LanEscPos").getInstance());
        assertEquals(app.bridge.getAppUrl(), shadowOf(app.bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void rJavaIdsNameTheAppsResources() throws Exception {
        Resources resources = new RunningApp().controller.get().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style resource names with dots appear in R with underscores, so they are
                // converted back before lookup; for example, a field Theme_App is looked up as
                // Theme.App.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                // The field name is the assertion message, so a failure names the mismatched
                // resource.
                assertEquals(name, field.getInt(null),
                        resources.getIdentifier(name, type.getSimpleName(), "app.telmeno.pos"));
            }
        }
    }
}
