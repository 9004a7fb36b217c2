/*
 * Checks that Glide, started from the test application, picks up the app's own configuration. It
 * reads Glide's private decodeFormat field and expects ARGB_8888 decoding.
 */
package com.evretec.fire.alarm.sounds;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideStartedInTheAppDecodesWithTheConfiguredFormat() throws Exception {
        // Glide finds GlideConfiguration through the manifest; without it the format would be
        // Glide's default, PREFER_RGB_565.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide offers no getter for this setting, so the field is read by reflection. If the
        // field is renamed, getDeclaredField throws NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
