package com.zalnodor.ustadyusufmansur;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that makes Glide prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // ARGB_8888 uses four bytes per pixel, so decoded images take more memory.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
