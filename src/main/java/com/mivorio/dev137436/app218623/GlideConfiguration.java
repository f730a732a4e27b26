package com.mivorio.dev137436.app218623;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888 decoding, four bytes per pixel, for Glide images.
        builder
        .g = DecodeFormat.PREFER_ARGB_8888;
    }
}
