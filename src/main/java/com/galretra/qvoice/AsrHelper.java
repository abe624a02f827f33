/*
 * Drives speech recognition from the microphone or from fed PCM using two QEngine instances. A
 * background thread parks on a semaphore while idle. When started, it reads recorder buffers,
 * reports volume and raw data to the listener, and feeds mVadEngine. Both engines post messages to
 * a main-looper Handler, which starts, feeds and ends mAsrEngine around speech start and end and
 * passes results to the listener. Calls go init, start, then stop, while delete tears down the
 * thread, audio and engines.
 */
package com.galretra.qvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galretra.qvoice.QEngine.FeedType;
import com.galretra.utils.FileUtils;
import com.galretra.utils.ToastUtils;
import com.galretra.utils.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class AsrHelper
{
	private String TAG = "qtk-" + AsrHelper.class.getSimpleName();
	/**
	 * Static, so the listener is shared by every instance and survives delete.
	 */
	private static GalretraAsrListener mListener = null;
	/**
	 * Volatile for the double-checked locking in getInstance. delete clears it so a later
	 * getInstance builds a fresh helper.
	 */
	private static volatile AsrHelper mCldAsrHelper = null;
	private final  int          START_STATE            = 0;
	private final  int          STOP_STATE             = 1;
	public final int TYPE_ASR_LOCAL = 2;
    public final int TYPE_ASR_CLOUD = 3;
	
	private boolean             initSuccessed          = false;
	private Thread              mRecordThread          = null;
	/**
	 * Starts at 4, which is neither START_STATE nor STOP_STATE. start accepts it like STOP_STATE
	 * and stop rejects it.
	 */
	private int STATE = 4;
	private QEngine mAsrEngine = null;
	private QEngine mVadEngine = null;
	private Context mContext = null;
	private Handler mHandler = null;
	private String mPath = "";
	/**
	 * Bytes of the last handler message. When a message carries no object, the previous bytes stay
	 * and are reused.
	 */
	private byte[] mData = null;
	private String mResCldAsr = "";
	private String mResVad = "";
	byte []       mRecordWav             = null;
	/**
	 * mRunning keeps the record thread alive, and mStart says whether it should read the recorder.
	 * Both are volatile because start, stop and delete write them from the caller's thread.
	 */
	private volatile boolean mRunning;
	private volatile boolean mStart;
	private boolean mIsUseRecord;
	private boolean mIsUseCldVad;
	/**
	 * Starts with no permits, so the record thread blocks until start or delete releases one.
	 */
	private Semaphore mSem;
	private QAudio mAudio = null;
	private FileOutputStream mWavFile;
	
	public interface GalretraAsrListener {
		public void onSpeechStart();
		public void onSpeechEnd();
		public void finalResult(String result);
		public void hintResult(String hint);
		public void getHotWords(String words);
		public void getData(byte[] data);
		public void getVolume(int volume);
		public void noResponse(String errorCode);
	}
	
	AsrHelper(Context context)
	{
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		mAsrEngine = new QEngine();
		mVadEngine = new QEngine();
		mAudio = new QAudio();
		mSem = new Semaphore(0);
		mIsUseRecord = true;
		mIsUseCldVad = false;
		mRunning = true;
		mStart = false;
		// Bound to the main looper, so listener callbacks other than getVolume and getData run on
		// the main thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				} 
				switch (msg.what) {
					case QEngine.QENGINE_SPEECH_START:
						// With cloud VAD the recognition engine was already started in start, so
						// speech start and end messages are ignored.
						if (!mIsUseCldVad) {
							if (mListener != null) {
								mListener.onSpeechStart();
							}
							mAsrEngine.start();
						}
						break;
					case QEngine.QENGINE_SPEECH_PCM_DATA:
						mAsrEngine.feed(mData, FeedType.QENGINE_FEED_DATA);
						break;
					case QEngine.QENGINE_SPEECH_END:
						if (!mIsUseCldVad) {
							if (mListener != null) {
								mListener.onSpeechEnd();
							}
							// Ends the utterance with the last message's bytes, then resets so the
							// next speech start begins a new recognition.
							mAsrEngine.feed(mData, FeedType.QENGINE_FEED_END);
							mAsrEngine.reset();
						}
						break;
					case QEngine.QENGINE_ASR_DATA:
						// Result bytes are decoded with the platform default charset.
						String result = new String(mData);
						if (mListener != null) {
							mListener.finalResult(result);
						}
						break;
					case QEngine.QENGINE_ASR_HINT:
						String hintResult = new String(mData);
						if (mListener != null) {
							mListener.hintResult(hintResult);
						}
						break;
					case QEngine.QENGINE_ASR_HOTWORDS:
						if (mListener != null) {
							mListener.getHotWords(new String(mData));
						}
						break;
					case QEngine.QENGINE_NO_RESPONSE:
						if (mListener != null) {
							mListener.noResponse(new String(mData));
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
	}
	
	/**
	 * The first acquire waits for start or delete to release a permit. While started, each loop
	 * reads one buffer. When stopped, the thread parks on the semaphore until stop, start or
	 * delete releases it.
	 */
	void run_thr() {
		int volume = 0;
		long time1;
		long time2;
		try {
			mSem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		time1 = System.currentTimeMillis();
		while (mRunning) {
			if (mStart) {
				mRecordWav = mAudio.readRecordData();
				time2 = System.currentTimeMillis();
				if (mRecordWav != null) {
					volume = mAudio.calculateVolume(20, mRecordWav);
					// Volume reaches the listener only when more than 190 ms have passed. If
					// buffers arrived every 40 ms, every fifth buffer would carry a report.
					if (time2 - time1 > 190) {
						if (mListener != null) {
							mListener.getVolume(volume);
						}
						time1 = time2;
					}
					//recording data
					mVadEngine.feed(mRecordWav, FeedType.QENGINE_FEED_DATA);
					
					if (mListener != null) {
						mListener.getData(mRecordWav);
					}
				}
			} else {
				try {
					mSem.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}
	}
	/**
	 * The context from the first call is kept, and later calls ignore their argument until delete
	 * clears the instance.
	 */
	public static AsrHelper getInstance(Context context) {
		if (null == mCldAsrHelper) {
			synchronized (AsrHelper.class) {
				if (null == mCldAsrHelper) {
					mCldAsrHelper = new AsrHelper(context);
				}
			}
		}
		return mCldAsrHelper;
	}
	
	public void setListener(GalretraAsrListener listener) {
		mListener = listener;
	}
	
	/**
	 * A session of 0 is rejected. The VAD engine is initialised before the ASR engine, and
	 * both must succeed for initSuccessed to be set.
	 */
	public boolean init(long session, String cfg, String vadCfg, String asrCfg) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		Log.d(TAG, "audio cfg:" + cfg);
		// A missing audio config also shows a toast with the given text.
		if (!checkRecBin(cfg, "audio.cfg 配置文件不存在！")) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}
		
		boolean ret = mAudio.newAudio(session, cfg);
		Log.d(TAG, "audio new:" + ret);
		
		if (!ret) {
			Log.e(TAG, "new audio failed");
			return false;
		}
		// Both engines post to the same handler.
		ret = mVadEngine.init(session, vadCfg, mHandler);
		
		if (ret) {
			ret = mAsrEngine.init(session, asrCfg, mHandler);
			if (ret) {
				initSuccessed = true;
			} else {
				initSuccessed = false;
				Log.e(TAG, "asr init failed！");
				return false;
			}
		} else {
			Log.e(TAG, "vad init failed！");
			return false;
		}
		return true;
	}

	public boolean start(boolean isUseRecord, boolean isUseCldVad) {
		// Allowed only after a successful init and when not already started.
		if (!(STATE == STOP_STATE || STATE == 4) || !initSuccessed) {
			return false;
		}
		
		int ret = mVadEngine.start();
		if (ret != 0) {
			Log.d(TAG, "vad start failed!");
			return false;
		}
		
		// Without recording, the caller supplies audio through feedData and the record thread
		// stays parked.
		if (isUseRecord) {
			mIsUseRecord = true;
			mIsUseCldVad = isUseCldVad;
			mAudio.startRecord();
			mStart = true;
			
			// With cloud VAD, recognition begins now instead of waiting for a speech start
			// message.
			if (mIsUseCldVad) {
				mAsrEngine.start();
			}
			// mStart is set before the permit is released, so the woken thread begins reading at
			// once.
			mSem.release();
		} else {
			mIsUseRecord = false;
		}
		
		STATE = START_STATE;
		
		return true;
	}
	
	/**
	 * With isFile, path names a hotword resource. Otherwise path is the hotword text, quoted and
	 * ended with a newline, so lamp becomes upload=1;hotword="lamp\n";. Returns true when set
	 * reports 0.
	 */
	public boolean upLoadHotWords(String path, boolean isFile) {
		if (!initSuccessed) {
			return false;
		}
		
		String upLoadParams = "";
		int ret = -1;
		if (isFile) {
			upLoadParams = "upload=1;hw_res=" + path + ";";
			ret = mAsrEngine.set(upLoadParams);
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "upload hot words file failed！");
				return false;
			}
			
			
		} else {
			upLoadParams = "upload=1;hotword=\"" + path + "\n\";";
			Log.d(TAG, "txt upLoadParams:" + upLoadParams);
			ret = mAsrEngine.set(upLoadParams);
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "upload hot words txt failed！");
				return false;
			}
		}
	}

	/**
	 * Uses the same parameter layout as upLoadHotWords, with update=1 in place of upload=1.
	 */
	public boolean upDateHotWords(String path, boolean isFile) {
		if (!initSuccessed) {
			return false;
		}
		
		String upDateParams = "";
		int ret = -1;
		if (isFile) {
			upDateParams = "update=1;hw_res=" + path + ";";
			ret = mAsrEngine.set(upDateParams);
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "update hot words txt failed！");
				return false;
			}
		} else {
			String upLoadParams = "update=1;hotword=\"" + path + "\n\";";
			Log.d(TAG, "txt upLoadParams:" + upLoadParams);
			ret = mAsrEngine.set(upLoadParams);
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "update hot words txt failed！");
				return false;
			}
		}
	}
	
	/**
	 * Only reports whether the request was accepted. Hotwords reach the listener's getHotWords
	 * when the handler receives QENGINE_ASR_HOTWORDS.
	 */
	public boolean getHotWords() {
		if (!initSuccessed) {
			return false;
		}
		
		int ret = mAsrEngine.set("gethotword=1;");
		if (ret == 0) {
			return true;
		} else {
			Log.e(TAG, "get hotword failed！");
			return false;
		}
	}
	
	/**
	 * Sends skip_space=1 or skip_space=0 to the recognition engine.
	 */
	public boolean isSkipSpace(boolean isSkip) {
		if (!initSuccessed) {
			return false;
		}
		
		if (isSkip) {
			int ret = mAsrEngine.set("skip_space=1;");
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "skip space failed！");
				return false;
			}
		} else {
			int ret = mAsrEngine.set("skip_space=0;");
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "skip space failed！");
				return false;
			}
		}
	}

	/**
	 * Accepted only after a start without recording. Data goes to mVadEngine, whose messages drive
	 * recognition through the handler just as recorded audio does.
	 */
	public boolean feedData(byte []recData) {
		if (STATE != START_STATE || mIsUseRecord) {
			return false;
		}
		initSuccessed = true;
	
		if (!initSuccessed) {
			return false;
		}
		int ret = mVadEngine.feed(recData, FeedType.QENGINE_FEED_DATA);
		
		return 0 == ret;
	}
	/**
	 * Builds a grammar with one hotword rule and a main rule, wrapped in sentence markers, and
	 * returns whether the engine took it.
	 */
	public boolean setXbnf(String value, String cmd, String result, String hot) {
		// For value x, cmd c, result r and hot h this gives
		// $turn_on_the_light=(h)/k=c,v=r;$main=x;(\<s\>($main)\<\/s\>).
		String xbnf = "$turn_on_the_light=(" + hot + ")/k=" + cmd + ",v=" + result + ";" + "$main=" + value + ";" +"(\\<s\\>($main)\\<\\/s\\>)";
		return mAsrEngine.setXbnf(xbnf) == 0;
	}
	/**
	 * Valid only in START_STATE. If either reset fails, STATE stays START_STATE and false is
	 * returned.
	 */
	public boolean stop()
	{
        if (!(STATE == START_STATE)) {
        	return false;
        } 

        if (mIsUseRecord) {
            // mStart is cleared before the permit is released, so the woken record thread sees it
            // and parks again instead of reading.
            mStart = false;
            mSem.release();
            mAudio.stopRecord();
        }
        
        // A null end feed closes any speech still open in mVadEngine before both engines are
        // reset.
        mVadEngine.feed(null, FeedType.QENGINE_FEED_END);
		int ret = mVadEngine.reset();
		
		if (ret != 0) {
			Log.e(TAG, "vad reset failed!");
			return false;
		} 	
		
		mAsrEngine.cancelEngine();
		ret = mAsrEngine.reset();
		if (ret != 0) {
			Log.e(TAG, "asr reset failed!");
			return false;
		}
		STATE = STOP_STATE;
		
		return true;
	}
	
	public void delete() {  
		// A second delete finds the record thread already ended and returns.
		if (mRunning == false) {
			return;
		}
	    // Cleared before the permit is released, so the woken thread leaves its loop and join
	    // returns.
	    mRunning = false;
	    
	    try {
	    	mSem.release();
	    	mRecordThread.join();
			// Stops a recorder still running when delete is called without stop.
			if (mStart) {
				if (mIsUseRecord) {
					mStart = false;
					mAudio.stopRecord();
				}
			}
			mAudio.deleteAudio();
			mVadEngine.destory();
			mAsrEngine.destory();
			mCldAsrHelper = null;
			mRecordThread = null;
		} catch (InterruptedException  e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpacks only when mPath has no qvoice entry. The raw resource is copied to qvoice.zip,
	 * extracted into mPath, and the zip is removed. An IOException is printed and the copy
	 * abandoned.
	 */
	public void copyRes(int resId) {
		String res = "qvoice";
		String fn = mPath + res;
		
		if (!FileUtils.existes(fn)) {
			try {
				fn = mPath + "qvoice.zip";
				InputStream in = mContext.getResources().openRawResource(resId);
				try {
					FileUtils.copyFile2(fn, in);
				} finally {
					in.close();
				}
				ZipUtils.unZip(mPath, fn);
				FileUtils.rmFile(mPath + "qvoice.zip");
				Log.d(TAG, "copy res done");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean checkRecBin(String fn, String txt)
	{
		if (!FileUtils.existes(fn)) {
			ToastUtils.show(mContext, txt);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Opens a fixed file on external storage. saveWavData writes nothing unless this has
	 * succeeded, since it writes to mWavFile.
	 */
	public void createWavFile() {
		// 创建文件夹
		File file = new File("/sdcard/qvoice/");
		if (!file.exists() && !file.isDirectory()) {
			file.mkdir();
		}
		try {
			mWavFile = new FileOutputStream("/sdcard/qvoice/cldasr.pcm");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Writes the whole array. Write errors are printed and otherwise ignored.
	 */
	public void saveWavData(byte[] wData) {
		if (mWavFile == null) {
			return;
		}
		try {
			mWavFile.write(wData, 0, wData.length);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
}
