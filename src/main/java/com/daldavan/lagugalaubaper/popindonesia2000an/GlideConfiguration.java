/*
 * A Glide module that asks Glide to decode images as full 32-bit ARGB_8888 bitmaps instead of a
 * smaller format, and registers no extra components.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
