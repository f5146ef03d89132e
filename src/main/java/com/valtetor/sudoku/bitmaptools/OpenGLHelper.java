/*
 * Asks the GPU for its largest texture side once per process. On the first call it creates a
 * throwaway EGL display, config, context and 1x1 pbuffer, makes them current, reads
 * GL_MAX_TEXTURE_SIZE, and tears everything down in finally. Any failing step yields 0, which is
 * cached just like a real value.
 */
package com.valtetor.sudoku.bitmaptools;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.valtetor.sudoku.SoodexApp;

/**
 * The largest texture (bitmap side) the GPU takes, read once from GL_MAX_TEXTURE_SIZE through a
 * small off-screen EGL context. 0 when it cannot be read.
 */
public class OpenGLHelper {
    /**
     * -1 means not queried yet. Any result, 0 included, is kept, so a failed query is never
     * repeated.
     */
    private static int maxTextureSize = -1;

    public int getMaxTextureSize() {
        // Locks the class because the cache is static while the method is an instance method. Two
        // callers therefore never run the query at the same time.
        synchronized (OpenGLHelper.class) {
            if (maxTextureSize < 0) {
                maxTextureSize = queryMaxTextureSize();
            }
            return maxTextureSize;
        }
    }

    private static int queryMaxTextureSize() {
        EGLDisplay display = null;
        EGLContext context = null;
        EGLSurface surface = null;
        int result = 0;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major and minor versions are written into slots 0 and 1.
            if (display == null || display == EGL14.EGL_NO_DISPLAY
                    || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return 0;
            }
            // Requests GLES 2 with a pbuffer surface, so no window is needed.
            int[] configAttribs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] == 0) {
                return 0;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // One pixel is enough, because the surface exists only so the context can become
            // current.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null
                    || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return 0;
            }
            int[] size = new int[1];
            // glGetIntegerv reads from the current context, so this call must come after
            // eglMakeCurrent.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            // A negative reading is clamped to 0.
            result = Math.max(size[0], 0);
        } catch (Exception e) {
            SoodexApp.logException(e);
        } finally {
            try {
                if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                    // Releases the current context first so that the surface and context can then
                    // be destroyed.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(display, surface);
                    }
                    if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(display, context);
                    }
                    // Terminates the display initialized above; the early returns also pass
                    // through this block.
                    EGL14.eglTerminate(display);
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
        return result;
    }
}
