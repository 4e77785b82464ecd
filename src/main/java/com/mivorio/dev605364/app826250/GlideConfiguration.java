package com.mivorio.dev605364.app826250;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // This prefers 32-bit ARGB_8888 decoding, four bytes per pixel, over lower-quality
        // formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
