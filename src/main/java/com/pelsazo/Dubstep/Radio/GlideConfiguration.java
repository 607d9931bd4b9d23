/*
 * Configures Glide to prefer full 32-bit ARGB_8888 when it decodes bitmaps; registerComponents is
 * left empty, so the module registers no components of its own.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder config) {
        config.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
