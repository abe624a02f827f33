/*
 * Wraps a QEngine text-to-speech session and passes its results to a caller-supplied listener. A
 * caller gets an instance and may unpack the bundled resources with copyRes. It then calls init
 * with a session id and a type, which builds a semicolon-separated config string naming a resource
 * file and hands it to the engine together with a main-looper Handler. start feeds the whole text
 * in one call marked as the end of input. Messages posted to that Handler with the engine's start,
 * data and end codes are forwarded to the listener; stop cancels and resets the engine, and delete
 * destroys it.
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

public class TtsManager {
    private final String TAG = "qtk-" + TtsManager.class.getSimpleName();
    private Context mContext; //上下文物件
    //callback
    private static GalretraTtsListener mListener = null;
    /**
     * Holds the instance most recently built by getInstance; delete sets it back to null.
     */
    private static TtsManager mTtsManager = null;
    //语音合成类型
    public final int TYPE_TTS_LOCAL = 1;
    public final int TYPE_TTS_CLOUND = 2;
    private int TYPE_TTS;
    //是否初始化ok
    private boolean initSuccessed = false;
    //命令状态
    private final int START_STATE = 3;
    private final int STOP_STATE = 4;
    /**
     * Starts at 5, which is neither START_STATE nor STOP_STATE, so start accepts the first call;
     * after that the value moves between 3 and 4.
     */
    private int STATE = 5; //命令状态 开始还是结束

    private QEngine mTtsEngine; //合成类
    private String mResTts; //合成配置资源

    /**
     * Keeps the last non-null payload seen by the Handler, so it survives from one message to the
     * next.
     */
    private byte[] mData; //合成完返回的数据
    private Handler handler; //线程handler
    private String mPath; //应用files目录路径


    //获取TtsManager实例，每次新建
    public static TtsManager getInstance(Context context) {
        // Builds a new manager on every call instead of reusing one, so each caller gets its own
        // QEngine and Handler.
        mTtsManager = new TtsManager(context);
        return mTtsManager;
    }

    TtsManager(Context context) {
        mContext = context;
        // Base directory with a trailing slash; init and copyRes append qvoice/... and qvoice.zip
        // to it.
        mPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        mTtsEngine = new QEngine();
        //消息队列接收消息
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // The payload is stored before the switch, so a QENGINE_TTS_DATA message without
                // obj makes getData receive the earlier buffer, or null if there was none.
                if (msg.obj != null) {
                    mData = (byte[]) msg.obj;
                }
                // Any other message code is ignored.
                switch (msg.what) {
                    // call callback
                    case QEngine.QENGINE_TTS_START: //合成开始
                        if (null != mListener) mListener.ttsStart();
                        break;
                    case QEngine.QENGINE_TTS_DATA: //合成数据
                        if (null != mListener) mListener.getData(mData);
                        break;
                    case QEngine.QENGINE_TTS_END: //合成结束
                        if (null != mListener) mListener.ttsEnd();
                        break;
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * @param session 引擎会话id
     * @param type    合成类型 本地或云端
     * @return 初始化是否成功
     */
    //TTS初始化 传入session和类型
    public boolean init(long session, int type) {
        // A session id of 0 counts as invalid; init returns false before changing any field.
        if (session == 0) {
            Log.e(TAG, "init session failed");
            return false;
        }
        this.TYPE_TTS = type;
        // A type other than the two constants matches no case and goes straight to engine init
        // with whatever mResTts already holds, which is null on a first call.
        switch (TYPE_TTS) {
            case TYPE_TTS_LOCAL: //本地合成(本地的bin资源) 本地tts.meimei.v0.0.7.bin是资源
                // 初始化配置 其中tts_volume tts_speed tts_pitch 是音量 语速 音调
                mResTts = "role=tts;cfg=" + mPath + "qvoice/localtts.meimei.v0.0.7.bin;use_bin=1;res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
                //检查资源文件是否存在
                if (!checkRecBin(mPath + "qvoice/localtts.meimei.v0.0.7.bin", "本地合成资源不存在!")) {
                    Log.e(TAG, "本地合成资源不存在!");
                    return false;
                }
                break;
            case TYPE_TTS_CLOUND: //云端合成
                //cldtts.v0.0.7.bin 是云端合成的资源
                mResTts = "role=tts;cfg=" + mPath + "qvoice/cldtts.v0.0.7.bin;use_bin=1;res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
                //确认资源是否存在
                if (!checkRecBin(mPath + "qvoice/cldtts.v0.0.7.bin", "云端合成资源不存在!")) {
                    Log.e(TAG, "云端合成资源不存在!");
                    return false;
                }
                break;
        }
        //传入session 配置和handler（消息队列中回传结果）
        boolean ret = mTtsEngine.init(session, mResTts, handler);
        if (ret) {
            // initSuccessed gates setVoice and start; a failed re-init clears it, so start is
            // refused until init succeeds again.
            initSuccessed = true;
            return true;
        } else {
            initSuccessed = false;
            Log.e(TAG, " init failed");
            return false;
        }
    }

    /**
     *
     * @param session   引擎会话id
     * @param type      传入合成类型
     * @param resPath   合成资源文件路径
     * @return 初始化是否成功
     */
    public boolean init(long session, int type, String resPath) {
        // Same flow as the other init, except the cfg entry is the caller's full resPath rather
        // than a file under the qvoice directory; both types build the same string and differ only
        // in the toast text.
        if (session == 0) {
            Log.e(TAG, "init session failed");
            return false;
        }
        this.TYPE_TTS = type;
        switch (TYPE_TTS) {
            case TYPE_TTS_LOCAL:
                mResTts = "role=tts;cfg=" + resPath + ";use_bin=1;res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
                if (!checkRecBin(resPath, "本地合成资源不存在!")) {
                    Log.e(TAG, "本地合成资源不存在!");
                    return false;
                }
                break;
            case TYPE_TTS_CLOUND:
                mResTts = "role=tts;cfg=" + resPath + ";use_bin=1;res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
                if (!checkRecBin(resPath, "云端合成资源不存在!")) {
                    Log.e(TAG, "云端合成资源不存在!");
                    return false;
                }
                break;
        }
        boolean ret = mTtsEngine.init(session, mResTts, handler);
        if (ret) {
            initSuccessed = true;
            return true;
        } else {
            initSuccessed = false;
            Log.e(TAG, " init failed");
            return false;
        }
    }

    //设置声音大小 设置语速 语调...
    public boolean setVoice(double volume, double speed, double pitch) {
        if (initSuccessed) {
            // Uses the same key=value; format as the init string; setVoice(3, 0.9, 1.3) builds
            // "tts_volume=3.0;tts_speed=0.9;tts_pitch=1.3;", and the engine's set returning 0
            // counts as success.
            String cfg = "tts_volume=" + volume + ";tts_speed=" + speed + ";tts_pitch=" + pitch + ";";
            int ret = mTtsEngine.set(cfg);
            if (ret == 0) {
                return true;
            } else {
                Log.e(TAG, "set voice failed");
                return false;
            }
        } else
            return false;
    }

    //开始合成 传入合成文字
    public boolean start(String text) {
        // Accepted only in the initial state or after a successful stop, so a second start without
        // stop returns false.
        if (STATE == STOP_STATE || STATE == 5) {

            if (!initSuccessed) {
                Log.e(TAG, "engine not init!");
                return false;
            }

            int ret = mTtsEngine.start();
            if (ret != 0) {
                return false;
            }

            // getBytes uses the platform default charset, and the whole text goes to the engine in
            // one feed flagged FEED_END as the complete input.
            ret = mTtsEngine.feed(text.getBytes(), QEngine.FeedType.QENGINE_FEED_END);
            // STATE becomes START_STATE even when feed fails, so stop must succeed before start
            // will run again.
            STATE = START_STATE;

            if (ret == 0)
                return true;
            else {
                Log.e(TAG, "feed txt failed");
                return false;
            }
        } else
            return false;
    }


    //停止播放
    public boolean stop() {
        // cancelEngine must succeed before reset runs, and STATE returns to STOP_STATE only when
        // reset returns 0; otherwise start stays blocked.
        if ((STATE == START_STATE)) {
            if (mTtsEngine.cancelEngine()) {
                int ret = mTtsEngine.reset();
                if (ret == 0) {
                    STATE = STOP_STATE;
                    return true;
                } else {
                    Log.e(TAG, "reset failed ");
                    return false;
                }
            } else {
                Log.e(TAG, "set stop failed");
                return false;
            }
        } else return false;
    }

    //删除合成类
    public void delete() {
        // Leaves STATE, initSuccessed and the listener as they were.
        mTtsEngine.destory();
        mTtsManager = null;
    }

    //复制资源文件
    public void copyRes(int resId) {
        String str = "qvoice";
        String filePath = mPath + str;
        // Does nothing when FileUtils.existes reports the qvoice path, so an existing directory is
        // never overwritten from the raw resource.
        if (!FileUtils.existes(filePath)) {
            try {
                filePath = mPath + "qvoice.zip";
                // The raw resource is written to qvoice.zip and closed in finally, then unpacked
                // into the files directory where init looks for qvoice/ bin files, and the zip is
                // removed.
                InputStream inputStream = mContext.getResources().openRawResource(resId);
                try {
                    FileUtils.copyFile2(filePath, inputStream);
                } finally {
                    inputStream.close();
                }
                //解压缩到指定路径
                ZipUtils.unZip(mPath, filePath);
                //删除原有zip文件
                FileUtils.rmFile(mPath + "qvoice.zip");
            } catch (IOException e) {
                // An IOException from copying or unzipping is only printed and the zip removal is
                // skipped; callers learn of it only when init's file check fails.
                e.printStackTrace();
            }
        }
    }

    //检验资源路径
    private boolean checkRecBin(String path, String text) {
        // Besides returning false, shows the given text as a toast, so init can report a missing
        // resource to the user.
        if (!FileUtils.existes(path)) {
            ToastUtils.show(mContext, text);
            return false;
        } else
            return true;
    }

    //回调接口 外部设置监听用
    public interface GalretraTtsListener {
        void ttsStart();

        void ttsEnd();

        void getData(byte[] data);
    }

    public void setListener(GalretraTtsListener listener) {
        // mListener is static, so the listener set here is shared by every TtsManager instance and
        // still set after delete.
        mListener = listener;
    }
}
