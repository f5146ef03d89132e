package com.valtetor.sudoku.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. From it Glide's annotation processor generates the app's Glide API in this
 * package: GlideApp, whose with(...) returns GlideRequests, with GlideRequest and GlideOptions.
 */
@GlideModule
public final class SoodexGlideModule extends AppGlideModule {
}
