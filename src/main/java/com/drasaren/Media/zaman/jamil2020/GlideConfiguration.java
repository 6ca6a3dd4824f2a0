package com.drasaren.Media.zaman.jamil2020;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Asks Glide to prefer 32-bit ARGB_8888 bitmaps for decoding.
        glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
