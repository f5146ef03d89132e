package com.valtetor.sudoku.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link GlideRequest} builders and keeps {@link GlideOptions} as options.
 */
public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide,
                         Lifecycle lifecycle,
                         RequestManagerTreeNode treeNode,
                         Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ResourceType> GlideRequest<ResourceType> b(Class<ResourceType> resourceClass) {
        // Builds GlideRequest directly, so every builder created through this method has the
        // subclass type.
        return new GlideRequest<>(b, this, resourceClass, c);
    }

    @Override
    protected void v(RequestOptions toSet) {
        // Options that are already GlideOptions are stored unchanged and are not wrapped a second
        // time.
        if (toSet instanceof GlideOptions) {
            super.v(toSet);
        } else {
            // wrap foreign options so that the stored options are always GlideOptions
            super.v(new GlideOptions().a(toSet));
        }
    }

    /**
     * This cast and those below succeed only while the superclass produces its builders as
     * GlideRequest instances.
     */
    @Override
    public GlideRequest c() {
        return (GlideRequest) super.c();
    }

    @Override
    public GlideRequest j() {
        return (GlideRequest) super.j();
    }

    @Override
    public GlideRequest m() {
        return (GlideRequest) super.m();
    }

    /**
     * Exposes super.q under a readable name for String input. The cast rule is the same as above.
     */
    public GlideRequest loadString(String string) {
        return (GlideRequest) super.q(string);
    }
}
