package com.valtetor.sudoku.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder whose chained calls keep returning {@link GlideRequest}.
 *
 * @param <TranscodeType> the type of resource the request loads
 */
public class GlideRequest<TranscodeType>
        extends RequestBuilder<TranscodeType> {
    /**
     * Package-private: builders are obtained through GlideRequests.b, which passes its own manager
     * as requestManager.
     */
    GlideRequest(Glide glide,
                 RequestManager requestManager,
                 Class<TranscodeType> transcodeClass,
                 Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Every override casts the superclass result so that chains keep the GlideRequest type. Only
     * the raw class is checked at run time; the TranscodeType argument is unchecked because of
     * erasure.
     */
    @Override
    public GlideRequest<TranscodeType> a(BaseRequestOptions<?> other) {
        return (GlideRequest<TranscodeType>) super.a(other);
    }

    /**
     * The cast throws ClassCastException if the superclass clone does not return a GlideRequest.
     */
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> e(Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> f(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.f(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> g(DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.g(strategy);
    }

    @Override
    public GlideRequest<TranscodeType> s0(RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.s0(requestListener);
    }

    @Override
    public GlideRequest<TranscodeType> t0(Object model) {
        return (GlideRequest<TranscodeType>) super.t0(model);
    }

    @Override
    public GlideRequest<TranscodeType> u0(String url) {
        return (GlideRequest<TranscodeType>) super.u0(url);
    }

    @Override
    public GlideRequest<TranscodeType> L() {
        return (GlideRequest<TranscodeType>) super.L();
    }

    @Override
    public GlideRequest<TranscodeType> M() {
        return (GlideRequest<TranscodeType>) super.M();
    }

    @Override
    public GlideRequest<TranscodeType> N() {
        return (GlideRequest<TranscodeType>) super.N();
    }

    @Override
    public GlideRequest<TranscodeType> O() {
        return (GlideRequest<TranscodeType>) super.O();
    }

    @Override
    public GlideRequest<TranscodeType> R(int width, int height) {
        return (GlideRequest<TranscodeType>) super.R(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> S(Priority priority) {
        return (GlideRequest<TranscodeType>) super.S(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> W(Option<Y> option, Y value) {
        return (GlideRequest<TranscodeType>) super.W(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> X(Key signature) {
        return (GlideRequest<TranscodeType>) super.X(signature);
    }

    @Override
    public GlideRequest<TranscodeType> Y(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.Y(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> Z(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.Z(skipMemoryCache);
    }

    @Override
    public GlideRequest<TranscodeType> a0(Transformation transformation) {
        return (GlideRequest<TranscodeType>) super.a0(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> f0(RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.f0(requestListener);
    }

    /**
     * A new override of a RequestBuilder method that returns the builder must follow this pattern.
     * Otherwise chains lose the GlideRequest type from that call onward.
     */
    @Override
    public GlideRequest<TranscodeType> e0(boolean isTransformationRequired) {
        return (GlideRequest<TranscodeType>) super.e0(isTransformationRequired);
    }
}
