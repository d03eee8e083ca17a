/*
 * Configures Glide through its GlideModule hooks, asking decoders to prefer ARGB_8888 bitmaps at
 * four bytes per pixel.
 */
package com.draberen.Pecellele;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
   public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so no loaders or decoders are added beyond Glide's own.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
