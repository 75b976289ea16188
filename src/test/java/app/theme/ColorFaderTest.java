package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorFaderTest {
    @Test
    public void tintsOnlyTheTargetColourByHowFarItHasRisen() {
        ColorFader fader = new ColorFader(true, 0xff000000, 0, 0xffffffff, 1f);
        assertEquals("alpha kept, white darkened by black at about 5%", 0x80f2f2f2, fader.tintIfMatch(0x80ffffff, 1f));
        assertEquals(0xff123456, fader.tintIfMatch(0xff123456, 1f));
        assertEquals(0x80ffffff, fader.tintIfMatch(0x80ffffff, 0f));
        assertEquals(1f, fader.computeScale(1e12f), 0f);

        ColorFader overlaid = new ColorFader(true, 0xff000000, 0xffff0000, 0xffffffff, 1f);
        assertEquals("the overlay adds red at alpha 5", 0xfff2eded, overlaid.tintIfMatch(0xffffffff, 1f));
    }

    @Test
    public void aThemeWithoutItsAttributesLeavesItOff() {
        ColorFader fader = new ColorFader(RuntimeEnvironment.getApplication());
        assertFalse(fader.isEnabled());
        assertEquals(0xffffffff, fader.tintIfMatch(0xffffffff, 100f));
    }
}
