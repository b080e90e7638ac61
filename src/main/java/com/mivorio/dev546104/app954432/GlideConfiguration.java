/*
 * Makes Glide prefer ARGB_8888 decoding, which keeps full colour and alpha at four bytes per
 * pixel, and registers no extra components.
 */
package com.mivorio.dev546104.app954432;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
