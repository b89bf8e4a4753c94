package ui.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    /** The app's theme (AndroidManifest.xml). */
    final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.R.style.Theme_Material_Light_NoActionBar);

    @Test
    public void resolvesThemeColoursAndFallsBackWhenTheThemeLacksThem() {
        int accent = 0xFF008577; // Material Light's accent, a colour resource (material_deep_teal_500)
        assertEquals(accent, ThemeColors.getViewColor(new View(themed), android.R.attr.colorAccent));
        assertEquals(Integer.valueOf(accent), ThemeColors.resolveColor(themed, android.R.attr.colorAccent));
        assertEquals(Color.RED, ThemeColors.getThemeColorOr(themed, android.R.attr.text, Color.RED));
        assertNull(ThemeColors.resolveColorStateList(themed, android.R.attr.text));
        assertTrue(ThemeColors.resolveColorStateList(themed, android.R.attr.textColorPrimary).isStateful());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ThemeColors.getColorByName(themed, android.R.attr.text, "FareBar"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("FareBar"));
    }

    @Test
    public void blendsOverTheStartColourAndJudgesLightness() {
        assertEquals(0xFFBFBFBF, ThemeColors.blendColors(Color.WHITE, Color.BLACK, 0.25f));
        assertEquals(0x40FF0000, ThemeColors.withAlpha(0x80FF0000, 128));
        assertTrue(ThemeColors.isColorLight(Color.YELLOW));
        assertFalse(ThemeColors.isColorLight(Color.BLUE));
        assertFalse(ThemeColors.isColorLight(Color.TRANSPARENT));
    }
}
