/*
 * Runs a QEngine voice-activity detector over microphone audio from QAudio or over PCM supplied by
 * the caller, and forwards detection events to a listener. The constructor starts a record thread
 * that blocks on a semaphore. start with recording on starts QAudio, sets mStart and releases the
 * semaphore, so the thread reads buffers, reports a volume level roughly every 200 ms and feeds
 * each buffer to the engine; without recording the caller pushes audio through feedData. Engine
 * messages posted to a main-looper Handler become onSpeechStart, getData and onSpeechEnd calls;
 * stop closes the input and resets the engine, and delete ends the thread and frees the audio and
 * engine.
 */
package com.galretra.qvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galretra.utils.FileUtils;
import com.galretra.utils.ToastUtils;
import com.galretra.utils.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class VadHelper {
    private final String TAG = "qtk-" + VadHelper.class.getSimpleName();
    private byte[] mData = null;
    private Context mContext; //上下文
    private String mPath;  //应用files目录路径
    private static GalretraVadListener mListener = null;  //回调监听
    private QEngine mVadEngine;  //引擎

    private final int START_STATE = 0;  //自己规定常量
    private final int STOP_STATE = 1;
    /**
     * Initial value 2 is neither START_STATE nor STOP_STATE; start treats it like a stopped state.
     */
    private int STATE = 2;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * helper.
     */
    private static volatile VadHelper mVadHelper = null;
    private Handler mHandler; //主线程handler

    private QAudio mAudio = null;  //创建录音对象
    private boolean mIsUseRecord; //是否使用内部录音
    /**
     * Written only by the record thread, once per loop pass while recording.
     */
    byte[] mRecordWav = null;   //拿的录音的数据
    private String mResVad; //参数

    private Thread mRecordThread = null;   //录音子线程
    private volatile boolean mRunning;              //录音线程是否继续运行
    /**
     * Created with zero permits; each release lets the record thread pass one acquire, either the
     * first one in run_thr or the one in its idle branch.
     */
    private Semaphore mSem;  //阻塞 释放锁 同步
    private volatile boolean mStart; //是否正在录音

    //单例模式
    public static VadHelper getInstance(Context context) {
        // Double-checked locking on a volatile field.
        if (mVadHelper == null) {
            // Returns the first helper created; the context of later calls is ignored until delete
            // clears mVadHelper.
            synchronized (VadHelper.class) {
                if (mVadHelper == null) {
                    mVadHelper = new VadHelper(context);
                }
            }
        }
        return mVadHelper;
    }

    public interface GalretraVadListener {
        void onSpeechStart(); // 开始
        void onSpeechEnd(); // 结束

        void getData(byte[] data);
        void getVolume(int db);
    }

    //设置监听
    public void setListener(GalretraVadListener listener) {
        mListener = listener;
    }


    //构造方法
    VadHelper(Context context) {
        mContext = context;
        mPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        mVadEngine = new QEngine();
        mAudio = new QAudio();
        mSem = new Semaphore(0);  //这个线程运行就立马阻塞
        mIsUseRecord = true;
        mRunning = true;
        mStart = false;

        //主线程接收引擎消息
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    // The payload is stored before the switch, so a PCM data message without obj
                    // hands getData the previous buffer, or null if none came yet.
                    mData = (byte[]) msg.obj;
                }
                // Other message codes are ignored.
                switch (msg.what) {
                    case QEngine.QENGINE_SPEECH_START: //语音开始

                        if (null != mListener)
                            mListener.onSpeechStart(); //接口回调

                        break;
                    case QEngine.QENGINE_SPEECH_PCM_DATA: //语音数据
                        if (null != mListener) mListener.getData(mData);
                        break;
                    case QEngine.QENGINE_SPEECH_END: //语音结束
                        if (null != mListener) mListener.onSpeechEnd();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // The thread starts as soon as the helper is built and lives until delete sets mRunning to
        // false and releases the semaphore.
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                run_thr();
            }
        });
        mRecordThread.start(); //启动线程
    }

    //录音循环 读取录音数据并喂给引擎
    void run_thr() {

        try {
            // Waits for the first release, from start or from delete; after a delete release the
            // loop finds mRunning false and the thread ends at once.
            mSem.acquire();  //阻塞一次
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long time1 = System.currentTimeMillis();  //from 1970.1.1

        while (mRunning) {
            // mStart and mRunning are volatile fields shared across threads; the semaphore
            // release/acquire pairs are what wake the loop on changes.
            if (true == mStart) {
                // A null buffer is skipped without reporting volume or feeding the engine.
                mRecordWav = mAudio.readRecordData();  //从录音库拿出数据
                long time2 = System.currentTimeMillis();  //记录时间
                if (null != mRecordWav) {
                    int db = mAudio.calculateVolume(20, mRecordWav); //计算音量大小
                    // Volume is reported only when more than 190 ms passed since the last report;
                    // buffers at 0, 100 and 200 ms after time1 give one getVolume call at 200 ms,
                    // which then becomes time1. getVolume runs on this thread, not through the
                    // Handler.
                    if (time2 - time1 > 190) {   //190 等于200毫秒 大约
                        if (null != mListener) mListener.getVolume(db);
                        time1 = time2;   //每200毫秒 记录一次分贝大小
                    }

                    mVadEngine.feed(mRecordWav, QEngine.FeedType.QENGINE_FEED_DATA);
                }
            } else {
                try {
                    // Parks here while not recording; stop's release wakes it once, it sees mStart
                    // false and blocks again, and delete's release lets it re-check mRunning and
                    // leave.
                    mSem.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //初始化的init 传入 session 左边距离 右边距离 是否使用ogg 配置文件
    public boolean init(long session, int left_margin, int right_margin /*封尾 */, int use_ogg, String audioRes) {

        // Steps run in the order session, audio.cfg file, QAudio creation, vad bin, engine init;
        // the first failure returns false and earlier steps stay done.
        if (session == 0) {
            Log.e(TAG, "init session failed");

            return false;
        }

        Log.d(TAG, "audio cfg:" + audioRes);

        if (!checkRecBin(audioRes, "audio.cfg 配置文件不存在！")) {

            Log.e(TAG, "audio.cfg 配置文件不存在！");
            return false;
        }


        boolean ret = mAudio.newAudio(session, audioRes);

        Log.d(TAG, "audio new:" + ret);

        if (!ret) {
            Log.e(TAG, "new audio failed");
            return false;
        }

        // With left_margin 10, right_margin 20 and use_ogg 0 this gives
        // role=vad;cfg=<files>/qvoice/vad.2.0.android.bin;use_bin=1;left_margin=10;right_margin=20;use_ogg=0;.
        mResVad = "role=vad;cfg=" + mPath + "qvoice/vad.2.0.android.bin;use_bin=1;left_margin="
                + left_margin + ";right_margin=" + right_margin + ";use_ogg=" + use_ogg + ";";
        Log.d(TAG, "mResVad==:" + mResVad);

        if (!checkRecBin(mPath + "qvoice/vad.2.0.android.bin", "vad资源不存在")) //从本地路劲找vad资源不存在
            return false;


        ret = mVadEngine.init(session, mResVad, mHandler); //引擎init方法 返回true或false

        if (ret) {
            return true;
        } else {
            Log.e(TAG, "init vad failed");
            return false;
        }
    }

    /**
     * @param session      引擎会话id
     * @param left_margin  左边距离
     * @param right_margin 右边距离
     * @param vad_path     vad资源路径
     * @param use_ogg      是否使用ogg
     * @param audioRes     audio.cfg 资源
     * @return 初始化是否成功
     */
    public boolean init(long session, int left_margin, int right_margin /*封尾 */, String vad_path, int use_ogg, String audioRes) {

        // Same sequence as the other init, but the vad bin is the caller's vad_path instead of the
        // file under the qvoice directory; vad_path comes before use_ogg in the parameter list.
        if (session == 0) {
            Log.e(TAG, "init session failed");

            return false;
        }

        Log.d(TAG, "audio cfg:" + audioRes);

        if (!checkRecBin(audioRes, "audio.cfg 配置文件不存在！")) {

            Log.e(TAG, "audio.cfg 配置文件不存在！");
            return false;
        }


        boolean ret = mAudio.newAudio(session, audioRes);

        Log.d(TAG, "audio new:" + ret);

        if (!ret) {
            Log.e(TAG, "new audio failed");
            return false;
        }

        mResVad = "role=vad;cfg=" + vad_path + ";use_bin=1;left_margin=" + left_margin + ";right_margin=" + right_margin + ";use_ogg=" + use_ogg + ";";


        if (!checkRecBin(vad_path, "vad资源不存在"))
            return false;


        ret = mVadEngine.init(session, mResVad, mHandler);

        if (ret) {

            return true;
        } else {
            Log.e(TAG, "init vad failed");
            return false;
        }
    }

    //开始的start 传入boolean isUseRecord 是否录音
    public boolean start(boolean isUseRecord) {

        // The engine is started first and the audio source is chosen only if that succeeds. With
        // recording, QAudio starts before mStart is set and the semaphore released, so the
        // thread's first read follows startRecord.
        if (STATE == STOP_STATE || STATE == 2) {  //此时是停止状态或者初始状态
            int ret = mVadEngine.start();
            if (ret == 0) {
                if (isUseRecord) {
                    mIsUseRecord = true;
                    mAudio.startRecord();  //录音模块
                    mStart = true;
                    mSem.release();
                } else {
                    // The record thread stays parked, and audio must come in through feedData.
                    mIsUseRecord = false;
                }
                STATE = START_STATE; //状态是开始状态
                return true;
            } else {
                Log.e(TAG, "start failed");
                return false;
            }
        } else
            return false;
    }

    // 外部数据喂入 仅在不使用内部录音时
    public boolean feedData(byte[] data) {
        // Refused while internal recording is in use, so the engine gets audio either from the
        // record thread or from the caller, as chosen by start's argument.
        if (STATE == START_STATE && !mIsUseRecord) {
            int ret = mVadEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA);
            if (ret == 0) {
                return true;
            } else {
                Log.e(TAG, "feed data failed");
                return false;
            }
        } else
            return false;
    }

    //停止
    public boolean stop() {
        if (STATE == START_STATE) {
            if (mIsUseRecord) {

                // Clearing mStart before the release makes the woken thread take its idle branch
                // and block again instead of reading.
                mStart = false;  //录音线程停止读取

                mSem.release();  //唤醒录音线程 使其重新阻塞等待

                mAudio.stopRecord();  //录音停止了
            }
            // A null FEED_END closes the input before the engine is cancelled and reset; STATE
            // becomes STOP_STATE only when reset returns 0.
            mVadEngine.feed(null, QEngine.FeedType.QENGINE_FEED_END); //通知引擎数据结束

            mVadEngine.cancelEngine();
            int ret = mVadEngine.reset();  //引擎重置

            if (ret == 0) {
                STATE = STOP_STATE;  // 此时状态是结束状态 1
                return true;
            } else {
                Log.e(TAG, "reset failed");
                return false;
            }
        } else {
            Log.e(TAG, "engine not start");
            return false;
        }
    }

    public void delete() {

        // A second delete finds the record thread already ended and returns.
        if (!mRunning) {
            return;
        }

        // Setting mRunning false before the release makes the record thread, whether parked or
        // reading, leave its loop; join then waits for it so it no longer touches mAudio or
        // mVadEngine when they are freed.
        mRunning = false;

        try {
            mSem.release();  //释放锁

            mRecordThread.join();  //等待录音子线程结束

            // Audio is stopped only if recording is still active, and deleted in any case, also
            // after a normal stop.
            if (mStart) {
                if (mIsUseRecord) {

                    mStart = false;

                    mAudio.stopRecord();
                }

            }
            mAudio.deleteAudio();  //删除录音模块

            mVadEngine.destory();

            // Clearing the singleton lets the next getInstance build a new helper with a fresh
            // record thread.
            mVadHelper = null;

            mRecordThread = null;

        } catch (InterruptedException e) {
            // If join is interrupted, the audio, engine and singleton are left as they were while
            // mRunning is already false, so a later delete returns at once.
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }


    //复制资源文件 资源路径写死
    public void copyRes(int resId)
    {
        String str = "qvoice";

        String filePath = mPath + str; //安全路径
        // Same steps and paths as TtsManager.copyRes, so whichever helper runs first unpacks the
        // archive and the other finds the qvoice path and skips.
        if (!FileUtils.existes(filePath)) { //如果filePath(安全路径下的str(qvoice))文件不存在
            try {   //拉取文件
                filePath = mPath + "qvoice.zip"; //安全路径下qvoice.zip 数据的目录
                InputStream inputStream = mContext.getResources().openRawResource(resId);
                try {
                    FileUtils.copyFile2(filePath, inputStream);  //复制数据文件
                } finally {
                    inputStream.close();
                }
                //解压缩到指定路径
                ZipUtils.unZip(mPath, filePath);   //解压文件所有
                //删除原有zip文件
                FileUtils.rmFile(mPath + "qvoice.zip");  //删除文件

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private boolean checkRecBin(String fn, String text) {
        // Logs each checked path at debug level, then toasts the given text when the file is
        // missing.
        Log.d(TAG, "fn:" + fn);
        if (!FileUtils.existes(fn)) {
            ToastUtils.show(mContext, text);
            return false;
        } else
            return true;
    }
}
