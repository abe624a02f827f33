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

/** 
 * @ClassName: EngEvalHelper 
 * @Description: 引擎评测功能帮助类
 */ 
public class EngEvalHelper {
	private final String TAG = "qtk-" + EngEvalHelper.class.getSimpleName();
	private static EngEvalHelper mEngEvalHelper = null;
	private static GalretraEvalListener listener = null;
	private Handler mHandler;
	private byte[] mData;
	private volatile boolean mStart;
	private volatile boolean mRunning;
	private Context mContext;
	private String mPath;
	private String mRes = null;

	private QEngine mEvalEngine;
	private QAudio mAudio;

	public final int CLD_SENT_EVAL = 1;
	public final int CLD_WORD_EVAL = 2;
	public final int CLD_SPLP_EVAL = 3;
	public final int LOCAL_SENT_EVAL = 4;
	public final int LOCAL_WORD_EVAL = 5;
	public final int LOCAL_SPLP_EVAL = 6;

	private final int START_STATE = 7;
	private final int STOP_STATE = 8;
	private int STATE = 9;

	private Semaphore mSem;
	
	private boolean initSuccessed = false;

	private Thread mRecordThread;
	byte[] mRecordWav = null;

	long session;

	/**
	 * 录音线程
	 */
	void run_thr() {
		// The thread blocks once before the loop and again each time recording stops, so it only
		// spins while mStart is true; recorded makes the re-block happen once per recording
		// session rather than on every idle pass.
		boolean recorded = false;// 进入sem.wait状态的标志
		try {
			// Balanced by the release in start() (recorder mode) or in delete(); without it the
			// loop would busy-spin from construction.
			mSem.acquire(); // 一开始时开始不做任何事
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long t1 = System.currentTimeMillis();
		while (mRunning) {
			if (mStart) {
				mRecordWav = mAudio.readRecordData();
				long t2 = System.currentTimeMillis();
				if (mRecordWav != null) {
					int vol = mAudio.calculateVolume(20, mRecordWav);
					// Volume is reported at most once per 30 ms, so the listener sees far fewer
					// volume calls than audio buffers.
					if (t2 - t1 > 30) {// 隔n毫秒发送一次音量值
						if (listener != null) {
							listener.getVolume(vol);
						}
						t1 = t2;
					}
					// Only non-null buffers reach the engine; the last one stays in mRecordWav so
					// stop() can resend it marked as the end packet.
					mEvalEngine.feed(mRecordWav,
							QEngine.FeedType.QENGINE_FEED_DATA);
					if (listener != null) {
						listener.getRecordData(mRecordWav);
					}
				}
				recorded = true;
			} else {
				// 当sem.release()在stop()函数中被调用时会退出wait状态
				if (recorded) {
					recorded = false;
					try {
						// Woken by the next start() or by delete(); delete() clears mRunning first
						// so the loop then exits.
						mSem.acquire(); // wait state
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	EngEvalHelper(Context context) {
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		mEvalEngine = new QEngine();
		mAudio = new QAudio();
		mSem = new Semaphore(0);
		mRunning = true;
		mStart = false;
		mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {

				// A message without obj reuses the previous mData, so an eval result with a null obj
				// and no earlier data would make new String fail.
				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				}

				switch (msg.what) {
				// Engine messages arrive on the main looper, so listener callbacks run on the UI
				// thread.
				case QEngine.QENGINE_EVAL_DATA: // 得到引擎评测结果
					String result = new String(mData);
					if (listener != null) {
						listener.getResult(result);
					}				
					break;
				case QEngine.QENGINE_NO_RESPONSE: // 超时无返回
					if (listener != null) {
						listener.noResponse();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		mRecordThread = new Thread(new Runnable() {
			public void run() {
				run_thr();
			}
		});
		mRecordThread.start();
	}// 构造函数END

	/**
	 * @Title: getInstance
	 * @Description: 获取EngEvalHelper类对象
	 * @return EngEvalHelper
	 */
	public static EngEvalHelper getInstance(Context context) {
		// The instance is reused until delete(), so no recording thread is left behind waiting.
		if (mEngEvalHelper == null) {
			mEngEvalHelper = new EngEvalHelper(context);
		}
		return mEngEvalHelper;
	}// END

	/**
	 * @ClassName: GalretraEvalListener
	 * @Description: EngEvalHelper 监听器接口类，返回数据反馈
	 */
	public interface GalretraEvalListener {

		void getResult(String result);
		void getVolume(int volume);
		void getRecordData(byte[] recData);
		void noResponse();
	}// END

	/**
	 * @Title: setListener
	 * @Description: 对EngEvalHelper点进行监听
	 */
	public void setListener(GalretraEvalListener l) {
		// The listener is static, so setting it on any instance replaces it for all instances.
		listener = l;
	}// END

	/**
	 * @Title: init
	 * @Description: 初始化评测
	 * @param session
	 * @param type
	 * @return boolean
	 * 
	 */
	public boolean init(long session, int type) {
		// A zero session handle means the caller's session setup failed; nothing is created in
		// that case.
		if (session == 0) {
			Log.e("galretra", "init session failed");
			return false;
		}
		String cfg = mPath + "qvoice/audio.cfg";
		if (!checkRecBin(cfg, "audio.cfg 配置文件不存在！")) {
			return false;
		}
		boolean ok = mAudio.newAudio(session, cfg);
		if (!ok) {
			Log.e("galretra", "new audio failed");
			return false;
		}
		
		// CLD_SPLP_EVAL and unknown types fall to default, leaving mRes as set by any earlier init
		// (null on first use) and passing that to the engine.
		String cfg_prefix = "role=eval;cfg=" + mPath + "qvoice";
		switch (type) {
		case CLD_SENT_EVAL:
			mRes = cfg_prefix + "/eval.snt.v2.cld.bin;";
			cfg = mPath + "qvoice/eval.snt.v2.cld.bin";
			if (!checkRecBin(cfg, "云端句子资源不存在！")) {
				return false;
			}
			break;
		case CLD_WORD_EVAL:
			mRes = cfg_prefix + "/eval.wrd.v2.cld.bin;";
			cfg = mPath + "qvoice/eval.wrd.v2.cld.bin";
			if (!checkRecBin(cfg, "云端单词资源不存在！")) {
				return false;
			}
			break;
		case LOCAL_SENT_EVAL:
			mRes = cfg_prefix + "/eval.snt.robust.lc.bin;";
			cfg = mPath + "qvoice/eval.snt.robust.lc.bin";
			if (!checkRecBin(cfg, "离线句子资源不存在！")) {
				return false;
			}
			break;
		case LOCAL_WORD_EVAL:
			mRes = cfg_prefix + "/eval.wrd.q1.lc.bin;";
			cfg = mPath + "qvoice/eval.wrd.q1.lc.bin";
			if (!checkRecBin(cfg, "离线单词资源不存在！")) {
				return false;
			}
			break;
		case LOCAL_SPLP_EVAL:
			mRes = cfg_prefix + "/eval.splp.v1.lc.bin;";
			cfg = mPath + "qvoice/eval.splp.v1.lc.bin";
			if (!checkRecBin(cfg, "模糊评测资源不存在！")) {
				return false;
			}
			break;
		default:
			break;
		}
		Log.d("galretra", "res:" + mRes);
		boolean init = mEvalEngine.init(session, mRes, mHandler);
		Log.d("galretra", "init:" + init);
		if (init) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e(TAG, "init failed.");
			return false;
		}
	}// END

	/**
	 * Same as init(long, int) but with caller-supplied audio config and resource file; every
	 * listed type builds the same "role=eval;cfg=<resPath>;" string.
	 */
	public boolean init(long session, int type, String resPath,
			String cfg_audio) {
		if (session == 0) {
			Log.e("galretra", "init session failed");
			return false;
		}
		String cfg = cfg_audio;
		if (!checkRecBin(cfg, "audio.cfg 配置文件不存在！")) {
			return false;
		}
		boolean ok = mAudio.newAudio(session, cfg);
		if (!ok) {
			Log.e("galretra", "new audio failed");
			return false;
		}

		switch (type) {
		case CLD_SENT_EVAL:
			mRes = "role=eval;cfg=" + resPath + ";";
			cfg = resPath;
			if (!checkRecBin(cfg, "云端句子资源不存在！")) {
				return false;
			}
			break;
		case CLD_WORD_EVAL:
			mRes = "role=eval;cfg=" + resPath + ";";
			cfg = resPath;
			if (!checkRecBin(cfg, "云端单词资源不存在！")) {
				return false;
			}
			break;
		case LOCAL_SENT_EVAL:
			mRes = "role=eval;cfg=" + resPath + ";";
			cfg = resPath;
			if (!checkRecBin(cfg, "离线句子资源不存在！")) {
				return false;
			}
			break;
		case LOCAL_WORD_EVAL:
			mRes = "role=eval;cfg=" + resPath + ";";
			cfg = resPath;
			if (!checkRecBin(cfg, "离线单词资源不存在！")) {
				return false;
			}
			break;
		case LOCAL_SPLP_EVAL:
			mRes = "role=eval;cfg=" + resPath + ";";
			cfg = resPath;
			if (!checkRecBin(cfg, "模糊评测资源不存在！")) {
				return false;
			}
			break;
		default:
			break;
		}
		Log.d("galretra", "res:" + mRes);
		boolean init = mEvalEngine.init(session, mRes, mHandler);
		Log.d("galretra", "init:" + init);
		if (init) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e("galretra", "init failed.");
			return false;
		}
	}// END

	/**
	 * @Title: start
	 * @Description: 开始评测
	 * @param isUseRecorder 
	 * @return boolean
	 * 
	 */
	public boolean start(boolean isUseRecorder, String text) {
		// Allowed only from the initial state 9 or after a successful stop(); a second start while
		// running returns false.
		if (STATE != STOP_STATE && STATE != 9 || !initSuccessed) {
			return false;
		}
		// The text is wrapped in double quotes as written; a quote inside text is not escaped.
		String evalTxt = "evaltxt=\"" + text + "\";";
		mEvalEngine.set(evalTxt);

		if (isUseRecorder) {
			mAudio.startRecord();
			mStart = true;
			// Wakes the recording thread from its wait so it begins reading and feeding audio.
			mSem.release();
			mIsUseRecorder = true;
		}else {
			mIsUseRecorder = false;
		}

		// STATE becomes START_STATE only when the engine returns 0; on failure the recorder, if
		// started, keeps running.
		int result = mEvalEngine.start(); // 启动引擎
		if (result == 0) {
			STATE = START_STATE;
			return true;
		} else {
			Log.e(TAG, "start failed.");
			return false;
		}
	}// END
	
	private boolean mIsUseRecorder;
	/**
	 * @method: feedData
	 * @Description: 不使用内部录音时，送入外部音频数据
	 * @param data
	 * @return boolean
	 */
	public boolean feedData(byte[] data) {
		// External data is accepted only while started without the built-in recorder.
		if (STATE != START_STATE || mIsUseRecorder) {
			return false;
		}
		initSuccessed = true;
		if (initSuccessed) {
			int re = mEvalEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA);
			if (re == 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * @Title: stop
	 * @Description: 停止评测
	 * @return boolean
	 * 
	 */
	public boolean stop() {
		if (STATE != START_STATE) {
			return false;
		}
		// Clearing mStart first lets the recording thread fall back into its wait on its next
		// pass.
		if (mIsUseRecorder) {
			mStart = false;
			mAudio.stopRecord();
		}
		// 停掉引擎时，需要发送一包终止数据
		if (mIsUseRecorder && mRecordWav != null) {
			// Recorder mode resends the last recorded buffer as the end packet.
			mEvalEngine.feed(mRecordWav, QEngine.FeedType.QENGINE_FEED_END);
		} else {
			// Fed audio, or no buffer recorded: the end carries no data, so a buffer left from an
			// earlier recording is not sent.
			mEvalEngine.feed(null, QEngine.FeedType.QENGINE_FEED_END);
		}

		int result = mEvalEngine.reset(); // 停止引擎

		if (result == 0) {
			STATE = STOP_STATE;
			return true;
		} else {
			return false;
		}
	}// END

	/**
	 * @Title: delete
	 * @Description: 删除引擎
	 * 
	 */
	public void delete() {
		// A second delete() finds the recording thread already ended and returns.
		if (!mRunning) {
			return;
		}
		mRunning = false;
		// stop() only acts when started, so calling delete() while idle skips it.
		stop();
		try {
			// Wakes the thread if it waits so it sees mRunning false and ends, letting join()
			// return before the engine is destroyed.
			mSem.release();
			mRecordThread.join();
			mAudio.deleteAudio();
			mEvalEngine.destory();
			mEngEvalHelper = null;
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}// END

	/**
	 * @Title: copyRes
	 * @Description: 拷贝评测资源
	 * 
	 */
	public void copyRes(int resId) {
		String filesDir = "qvoice";
		String path = mPath + filesDir; // 本地资源存储路径
		// 判断磁盘是否有该路径存在，有则无需拷贝资源
		if (FileUtils.existes(path)) {
			return;
		}
		String zipPath = null;
		InputStream in = null;
		try {
			// 资源压缩包名
			zipPath = mPath + "qvoice.zip";

			in = mContext.getResources().openRawResource(resId);
			try {
				FileUtils.copyFile2(zipPath, in); // 拷贝压缩包到到应用目录下
			} finally {
				in.close();
			}

			// 解压资源zip
			ZipUtils.unZip(mPath, zipPath);

			// 拷贝完成，删除压缩包
			FileUtils.rmFile(zipPath);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}// END

	/**
	 * @Title: checkRecBin
	 * @Description: 检测资源文件是否存在
	 * @param resPath
	 * @param toast
	 * @return boolean
	 */
	private boolean checkRecBin(String resPath, String toast) {
		boolean isExists = true;
		if (!FileUtils.existes(resPath)) {
			isExists = false;
			ToastUtils.show(mContext, toast);
		}
		return isExists;
	}// END

}
