package com.valtetor.sudoku.utils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning {@link GlideOptions}.
 */
public final class GlideOptions extends RequestOptions {
    /**
     * Each override here only casts the superclass result, so chained calls stay typed as
     * GlideOptions. The cast throws ClassCastException if the superclass returns an object of
     * another runtime class.
     */
    @Override
    public GlideOptions a(BaseRequestOptions<?> other) {
        return (GlideOptions) super.a(other);
    }

    @Override
    public GlideOptions c() {
        return (GlideOptions) super.c();
    }

    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions e(Class<?> resourceClass) {
        return (GlideOptions) super.e(resourceClass);
    }

    @Override
    public GlideOptions f(DiskCacheStrategy diskCacheStrategy) {
        return (GlideOptions) super.f(diskCacheStrategy);
    }

    @Override
    public GlideOptions g(DownsampleStrategy strategy) {
        return (GlideOptions) super.g(strategy);
    }

    @Override
    public GlideOptions L() {
        return (GlideOptions) super.L();
    }

    @Override
    public GlideOptions M() {
        return (GlideOptions) super.M();
    }

    @Override
    public GlideOptions N() {
        return (GlideOptions) super.N();
    }

    @Override
    public GlideOptions O() {
        return (GlideOptions) super.O();
    }

    /**
     * Any further RequestOptions method that returns the options needs the same override, or a
     * chain falls back to the plain RequestOptions type.
     */
    @Override
    public GlideOptions R(int width, int height) {
        return (GlideOptions) super.R(width, height);
    }

    @Override
    public GlideOptions S(Priority priority) {
        return (GlideOptions) super.S(priority);
    }

    @Override
    public <Y> GlideOptions W(Option<Y> option, Y value) {
        return (GlideOptions) super.W(option, value);
    }

    @Override
    public GlideOptions X(Key signature) {
        return (GlideOptions) super.X(signature);
    }

    @Override
    public GlideOptions Y(float sizeMultiplier) {
        return (GlideOptions) super.Y(sizeMultiplier);
    }

    @Override
    public GlideOptions Z(boolean skipMemoryCache) {
        return (GlideOptions) super.Z(skipMemoryCache);
    }

    @Override
    public GlideOptions a0(Transformation transformation) {
        return (GlideOptions) super.a0(transformation);
    }

    @Override
    public GlideOptions e0(boolean isTransformationRequired) {
        return (GlideOptions) super.e0(isTransformationRequired);
    }
}
