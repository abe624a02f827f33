package com.galretra.qvoice;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Java wrapper over a native voiceprint engine. A background thread pulls results and posts them
 * to a Handler. The message "what" is the first byte of each native result; the result constants
 * below are the values expected there.
 */
public class QVoicePrint {
    private final String TAG = "qtk-" + QVoicePrint.class.getSimpleName();
    // UI Handler message
    public static final int QVOIVE_PRINT_RESULT = 0; //声纹结果
    public static final int QVOIVE_PRINT_ADD = QVOIVE_PRINT_RESULT + 1; //声纹注册
    public static final int QVOIVE_PRINT_QUERY = QVOIVE_PRINT_RESULT + 2; //声纹查询
    public static final int QVOIVE_PRINT_DELETE = QVOIVE_PRINT_RESULT + 3; //声纹删除
    public static final int QENGINE_ERRCODE = QVOIVE_PRINT_RESULT + 100;

    public enum FeedType {
        QENGINE_FEED_DATA,
        QENGINE_FEED_END,;
    };
	 
    
    /**
     * Native engine pointer; 0 means no engine. Every public method checks it before calling
     * native code.
     */
    private long handler = 0;
    private Thread thread = null; 	// read thread
    private volatile boolean run = false; 	// thread control
    /**
     * A single permit guards create/destroy, so init and destory cannot run their critical
     * sections at the same time.
     */
    private Semaphore sem = new Semaphore(1);

    private static QSession session = null; 	// global session
    static {
        System.loadLibrary("Qvoice");
        session = null;
    }

    /**
     * 新建声纹请求
     * @param session
     * @param cfg
     * @return
     */
    private native long newEngine(long session, String cfg);

    /**
     * 启动识别
     * @param handler
     * @return
     */
    private native int startEngine(long handler);

    /**
     * 传入语音数据
     * @param handler
     * @param data
     * @param len
     * @param end
     * @return
     */
    private native int feedEngine(long handler, byte[] data, int len, int end);

    /**
     * 设置引擎参数
     * @param handler
     * @param param
     * @return
     */
    private native int setEngine(long handler, String param);

    /**
     * 重置引擎
     * @param handler
     * @return
     */
    private native int resetEngine(long handler);

    /**
     * 销毁引擎
     * @param handler
     * @return
     */
    private native int deleteEngine(long handler);

    /**
     * 读取识别结果
     * @param handler
     * @return
     */
    private native byte[] readEngine(long handler);


    /**
     *
     * @param session
     * @param cfg 参数
     * @param ui_handler , where to receive result.
     * @return true if the engine exists or was created, else false.
     */
    public boolean init(final long session, final String cfg, final Handler ui_handler) {
        // A zero session cannot create an engine. An existing engine makes init return true
        // without using the new cfg or ui_handler.
        if (session == 0) return false;
        if (handler != 0) return true;
        
        boolean ok = sem.tryAcquire();
        if (!ok) {
            return false;
        }

        handler = newEngine(session, cfg);
        Log.d(TAG, "new handler:" + handler);

        if (handler == 0) {
            sem.release();
            return false;
        }
        run = true;
        thread =  new Thread() {
            @Override
            public void run() {
                while (run) {
                    byte[] data = readEngine(handler);
                    // readEngine may return null, for example when nothing is ready; the loop
                    // polls again without sleeping.
                    if (data == null) continue;

                    // Byte 0 selects the message type; the rest is the payload. A zero-length
                    // array would make the next line throw.
                    byte type = data[0];

                    byte[] real = new byte[data.length - 1];
                       for (int i = 0; i < real.length; i++)
                           real[i] = data[i + 1];

                    // The message is sent to the Handler's thread, so the payload is handled there
                    // and not on this read thread.
                    ui_handler.obtainMessage(type, real).sendToTarget();
                }
            }
        };
        thread.start();
        sem.release();
        return true;
    }

    /**
     * start the engine
     * @return 0 : ok
     */
    public int start() {
        if (handler == 0) return -1;
        return startEngine(handler);
    }

    /**
     * feed the data buffer to engine
     * @param buf
     * @param feedtype
     * @return 0 : ok
     */
    public int feed(byte[] buf, FeedType feedtype) {
        if (handler == 0) return -1;
        int ret = -1;
        switch (feedtype) {
        case QENGINE_FEED_DATA:
            ret = feedEngine(handler, buf, buf.length, 0);
            break;
        case QENGINE_FEED_END:
            // For END, a null buffer is passed as length 0 so the engine only receives the end
            // flag. In the DATA case, buf must be non-null.
            if (buf == null)
                ret = feedEngine(handler, null, 0, 1);
            else
                ret = feedEngine(handler, buf, buf.length, 1);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * reset the engine
     * @return 0 : ok
     */
    public int reset() {
        if (handler == 0) return -1;
        return resetEngine(handler);
    }

    /**
     * set the parameters to engine
     * @param param
     * @return return 0 is ok.
     */
    public int set(String param) {
        if (handler == 0) return -1;
        return setEngine(handler, param);
    }

    /**
     * destory the engine
     */
    public void destory() {
        if (handler == 0) return;

        boolean ok = sem.tryAcquire();
        if (!ok) return; // something wrong

        // Stop the loop and wait for the read thread before deleting the engine, so no read runs on
        // a deleted engine.
        run = false; // thread control, quit loop

        try {
            // wait the read thread to finish.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On interrupt the permit is released, and handler and thread keep their old values, so
            // a later call to destory tries again.
            sem.release();
            return;
        }
        deleteEngine(handler);

        thread = null; // clear reference
        handler = 0;
        sem.release();
    }
}
