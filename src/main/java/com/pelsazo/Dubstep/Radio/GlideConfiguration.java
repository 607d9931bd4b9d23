package com.pelsazo.Dubstep.Radio;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 config) {
        // Decodes images as 32-bit ARGB_8888, spending more memory for full colour.
        config.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
