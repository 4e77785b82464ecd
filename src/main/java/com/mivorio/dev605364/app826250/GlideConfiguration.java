/*
 * A Glide module that asks decoders to prefer ARGB_8888 bitmaps and registers no extra components.
 */
package com.mivorio.dev605364.app826250;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(android.content.Context context, GlideBuilder builder) {
        // ARGB_8888 takes four bytes per pixel, which keeps full color depth and alpha at the cost
        // of memory.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }

}
