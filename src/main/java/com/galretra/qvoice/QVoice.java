/*
 * Wraps a native voice-processing engine, loaded from the Qvoice library, behind static start and
 * stop calls. start initializes the engine, launches a reader thread that posts each native frame
 * to the caller's Android Handler, then starts the engine. stop clears the run flag, stops the
 * engine, joins the thread and frees the native instance. The handle, thread and run flag are
 * shared static state, and a one-permit semaphore makes an overlapping start or stop return at
 * once rather than wait.
 */
package com.galretra.qvoice;

import android.os.Handler;

import java.util.concurrent.Semaphore;

public class QVoice {

    // qvoice msg flag
    public static final int QVOICE_BFIO_START     = 0;
    /**
     * These are the Message.what values posted to the UI handler, taken from byte 0 of each native
     * frame.
     */
    public static final int QVOICE_BFIO_END       = 1;
    public static final int QVOICE_BFIO_WAKE      = 2;
    public static final int QVOICE_BFIO_DIRECTION = 3;
    public static final int QVOICE_BFIO_DATA      = 4;
    public static final int QVOICE_BFIO_CANCEL    = 5;
    public static final int QVOICE_VAD_START      = 10;
    public static final int QVOICE_VAD_END        = 11;
    public static final int QVOICE_VAD_DATA       = 12;
    public static final int QVOICE_ECHO_START     = 20;
    public static final int QVOICE_ECHO_END       = 21;
    public static final int QVOICE_ECHO_DATA      = 22;
    public static final int QVOICE_ASR            = 30;

    static {
        System.loadLibrary("Qvoice");
    }

    /**
     * Zero means no engine exists, and both start and stop test it first.
     */
    private static long handler = 0;

    // native method
    private static native long init(String res, String cfg, String params);
    private static native int exit(long handler);
    private static native int start(long handler);
    private static native int set(long handler, String param);
    private static native int stop(long handler);
    private static native byte[] read(long handler);

    // main
    private static Thread thread = null;
    private static volatile boolean run = false;
    private static Semaphore sem = new Semaphore(1);
    public static boolean start(final String res, final String cfg, final String params,
                                final Handler ui_handler) {
        if (handler != 0) {
            return true;
        }

        // qvoice is work, maybe you should stop qvoice first
        boolean acquired = sem.tryAcquire();
        if (!acquired) {
            return false;
        }

        handler = init(res, cfg, params);
        // The permit is released so a later start can try init again.
        if (handler == 0) {
            // init failed
            sem.release();
            return false;
        }

        run = true;
        thread = new Thread() {
            @Override
            public void run() {
                while (run) {
                    final byte[] buffer = read(handler);
                    if (buffer == null) {
                        continue;
                    }

                    // get type
                    int type = buffer[0];

                    // get content
                    int contentLen = buffer.length - 1;
                    byte[] content = new byte[contentLen];
                    for (int i = 0; i < contentLen; i++) {
                        content[i] = buffer[i + 1];
                    }
                    ui_handler.obtainMessage(type, content).sendToTarget();
                }
            }
        };
        thread.start();

        int ret = start(handler);
        // The permit must be released before calling stop(), whose tryAcquire would otherwise fail
        // and skip the teardown.
        sem.release();
        if (ret != 0) {
            // A failed start tears the engine down again, so the next start tries anew.
            stop();
        }
        return ret == 0;
    }

    public static void stop() {
        if (handler == 0) {
            return;
        }

        boolean acquired = sem.tryAcquire();
        if (!acquired) {
            return;
        }

        // Clearing run first lets the loop exit once the pending read returns.
        run = false;
        stop(handler);
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The handle and thread stay set, so a later stop can try again.
            sem.release();
            return;
        }
        exit(handler);

        handler = 0;
        thread = null;
        sem.release();
    }
}
