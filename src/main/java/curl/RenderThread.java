/*
 * Drives a GLSurfaceView.Renderer on its own thread, with a private EGL context and a window
 * surface created on a SurfaceTexture. run sets up EGL, calls onSurfaceCreated and then
 * onSurfaceChanged once, and loops: it waits on frameLock until requestRender signals, applies any
 * size that setSize stored under sizeLock, draws, flushes, swaps buffers and sleeps off part of a
 * 16 ms frame. shutdown clears running and wakes the loop, which then tears EGL down on this same
 * thread. Every renderer callback therefore runs on this thread.
 */
package curl;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import il.co.eltevik.lupagroupa.Loggy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class RenderThread extends Thread {

    public GLSurfaceView.Renderer renderer;

    public EGL10 egl;
    public EGLDisplay display;
    public EGLConfig config;
    public EGLContext context;
    public EGLSurface surface;
    public GL10 gl;
    public SurfaceTexture surfaceTexture;
    public int width, height;
    public boolean running;

    /**
     * Guards width, height and sizeChanged, which setSize writes from other threads and the loop
     * reads.
     */
    public final Object sizeLock = new Object();
    public boolean sizeChanged;

    /**
     * Monitor the loop waits on; frameRequested remembers a request made while the loop is busy
     * drawing, so the next wait is skipped.
     */
    public final Object frameLock = new Object();
    public boolean frameRequested;


    public RenderThread(GLSurfaceView.Renderer renderer, SurfaceTexture surfaceTexture, int width, int height) {
        this.renderer = renderer;
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
        // Thread.MIN_PRIORITY is 1, so this is priority 4, one below NORM_PRIORITY.
        setPriority(MIN_PRIORITY + 3);
    }


    /**
     * Rebinds only when this thread's current context or draw surface differ from ours. The
     * leading checkEglError reads and resets any pending error, so the code read after
     * eglMakeCurrent fails belongs to that call.
     */
    public final void makeCurrent() {
        if (context.equals(egl.eglGetCurrentContext()) && surface.equals(egl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
            return;
        }
        checkEglError();
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            ErrorHelper.fail("eglMakeCurrent failed ", GLUtils.getEGLErrorString(egl.eglGetError()));
            return;
        }
        checkEglError();
    }


    /**
     * Only logs the error code in hex, for example 0x3003; reading it through eglGetError also
     * resets EGL's error state.
     */
    public final void checkEglError() {
        int error = egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            Loggy.error(LC, "EGL error = 0x" + Integer.toHexString(error));
        }
    }


    public final void checkGlError() {
        int error = gl.glGetError();
        if (error != GL10.GL_NO_ERROR) {
            Loggy.error(LC, "GL error = 0x" + Integer.toHexString(error));
        }
    }


    /**
     * Initialises EGL in a strict order: display, initialize, choose config, create context,
     * create window surface on the SurfaceTexture, make current, then get gl. When a step fails it
     * hands the failure to ErrorHelper.fail and returns, leaving later fields unset; gl stays
     * null, which run checks.
     */
    public final void initEgl() {
        egl = (EGL10) EGLContext.getEGL();

        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            ErrorHelper.fail("eglGetDisplay failed ", GLUtils.getEGLErrorString(egl.eglGetError()));
            return;
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(display, version)) {
            ErrorHelper.fail("eglInitialize failed ", GLUtils.getEGLErrorString(egl.eglGetError()));
            return;
        }

        int[] numConfigs = new int[1];

        // Requests 8-bit RGBA with no depth or stencil buffer; EGL_NONE ends the attribute list.
        int[] configSpec = new int[]{
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        // Only one matching config is asked for; numConfigs reports whether any matched, and
        // config stays null when none did.
        EGLConfig[] configs = new EGLConfig[1];
        config = null;
        if (!egl.eglChooseConfig(display, configSpec, configs, 1, numConfigs)) {
            ErrorHelper.fail("eglChooseConfig failed ", GLUtils.getEGLErrorString(egl.eglGetError()));
            return;
        }
        if (numConfigs[0] > 0) {
            config = configs[0];
        }
        if (config == null) {
            ErrorHelper.fail("eglConfig not initialized", "");
            return;
        }

        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        checkEglError();

        surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);

        // A bad native window is only logged, but the early return still leaves gl null, so run
        // stops.
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Loggy.error(LC, "eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
                return;
            }
            ErrorHelper.fail("eglCreateWindowSurface failed ", GLUtils.getEGLErrorString(error));
            return;
        }
        checkEglError();

        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            ErrorHelper.fail("eglMakeCurrent failed ", GLUtils.getEGLErrorString(egl.eglGetError()));
            return;
        }

        checkEglError();
        // The GL interface is taken from the context only after the context has been made current.
        gl = (GL10) context.getGL();
        checkEglError();
    }


    /**
     * The flag is set before the lock is taken, so a request that arrives while the loop is not
     * waiting is still seen on the next pass.
     */
    public void requestRender() {
        frameRequested = true;
        synchronized (frameLock) {
            frameLock.notify();
        }
    }


    /**
     * Teardown is not done here; the woken loop sees running cleared and releases EGL on the
     * render thread, which owns the context.
     */
    public void shutdown() {
        running = false;
        requestRender();
    }


    /**
     * Does not itself request a frame; the new size reaches the renderer on the next frame the
     * loop draws.
     */
    public void setSize(int width, int height) {
        synchronized (sizeLock) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
        }
    }


    @Override
    public void run() {
        running = true;
        Loggy.debug(LC, "thread start");
        try {
            initEgl();
        } catch (Exception e) {
            running = false;
            Loggy.errorThrowable(LC, "init", e);
            releaseEgl();
            return;
        }
        // initEgl returns early without throwing on most failures, so a null gl is the only sign
        // of those.
        if (gl == null) {
            running = false;
            Loggy.error(LC, "init failed");
            releaseEgl();
            return;
        }
        checkGlError();

        // Local copies snapshot the size under the lock before the first onSurfaceChanged.
        int width, height;
        synchronized (sizeLock) {
            width = this.width;
            height = this.height;
        }

        renderer.onSurfaceCreated(gl, config);
        renderer.onSurfaceChanged(gl, width, height);

        long lastCheck = System.currentTimeMillis();

        while (true) {
            // wait for a render request
            synchronized (frameLock) {
                // A pending request is consumed without waiting. An interrupt during the wait is
                // logged, and the loop still goes on to draw a frame.
                if (frameRequested) {
                    frameRequested = false;
                } else {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        Loggy.errorThrowable(LC, "wait lock", e);
                    }
                }
            }

            // and catch possible shutdown
            if (!running) {
                // Unbinds first so the surface and context are not current while they are
                // destroyed, then terminates the display and drops every handle.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
                gl = null;
                surface = null;
                context = null;
                config = null;
                display = null;
                egl = null;
                Loggy.debug(LC, "thread stop");
                break;
            }

            makeCurrent();

            boolean resize;
            int changedW, changedH;
            // The flag is read and cleared under the lock, so a setSize arriving after this block
            // is applied on the following frame rather than lost.
            synchronized (sizeLock) {
                resize = sizeChanged;
                sizeChanged = false;
                changedW = this.width;
                changedH = this.height;
            }
            if (resize) {
                renderer.onSurfaceChanged(gl, changedW, changedH);
            }

            renderer.onDrawFrame(gl);
            checkGlError();
            gl.glFlush();
            checkGlError();
            // A failed swap is only logged; the loop keeps running.
            if (!egl.eglSwapBuffers(display, surface)) {
                Loggy.error(LC, "cannot swap buffers!");
            }

            // 60hz
            long now = System.currentTimeMillis();
            // With lastCheck 1000 and now 1010 the wait is 6, so the thread sleeps 6 ms; lastCheck
            // then takes the time measured before that sleep, and if 16 ms or more have passed
            // there is no sleep at all.
            long wait = 16 - (now - lastCheck);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Loggy.errorThrowable(LC, "wait", e);
                }
            }
            lastCheck = now;
        }
    }


    /**
     * Used only on the init failure paths, where EGL may be partly set up, so each handle is
     * checked before it is released; the fields themselves are not cleared.
     */
    private void releaseEgl() {
        if (egl == null || display == null || display == EGL10.EGL_NO_DISPLAY) {
            return;
        }
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(display, surface);
        }
        if (context != null && context != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(display, context);
        }
        egl.eglTerminate(display);
    }


    private static final String LC = "RenderThread"; // log channel
}
