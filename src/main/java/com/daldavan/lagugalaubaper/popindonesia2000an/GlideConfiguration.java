package com.daldavan.lagugalaubaper.popindonesia2000an;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to prefer ARGB_8888 when decoding images, keeping alpha and full colour
        // depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
