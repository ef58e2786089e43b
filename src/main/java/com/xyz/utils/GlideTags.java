package com.xyz.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.xyz.together.R;

/**
 * Glide's set-up, named in the manifest: Glide keeps the request of a view it loads into under
 * its own tag id, so the adapters can keep their holders and items in the view's tag as well.
 */
public class GlideTags implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// Runs when Glide sets itself up, before any load; without it Glide would use the view's
		// plain tag, where holders and beans live.
		ViewTarget.setTagId(R.id.glideRequest);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
