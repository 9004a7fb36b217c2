// Stand-in for the ad network, which is not rebuilt: it shows no ads and leaves the ad layout
// empty.
package com.evretec.fire.alarm.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    /** Would place an ad in the layout; the stand-in leaves it empty. */
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads after the screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
