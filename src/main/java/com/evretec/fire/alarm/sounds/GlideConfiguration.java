package com.evretec.fire.alarm.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded with 8 bits per channel including alpha, rather than a smaller pixel
        // format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
