/*
 * Turns text into played speech: a QEngine synthesises the text, and its start, data and end
 * events reach a main-looper Handler. That Handler forwards the events to the FeedTTSData looper
 * thread, which sets the audio format, plays each chunk through QAudio and tells the listener when
 * playback starts and ends. The expected order is getInstance, then copyRes to unpack resources,
 * then one of the init overloads, then start for each text with an optional stop, and finally
 * delete. STATE is shared between the calling thread, which sets START_STATE in start, and the
 * feed thread, which sets STOP_STATE when an utterance ends.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TtsHelper {
	private final String TAG = "qtk-" + TtsHelper.class.getSimpleName();
	/**
	 * Static, so one listener is shared by every TtsHelper and survives getInstance creating a new
	 * instance.
	 */
	private static GalretraTtsListener mListener = null;
	private static TtsHelper mTtsHelper = null;

	public interface GalretraTtsListener {
		void playStart(String text);
		void playEnd(String text);
		void getData(byte[] data);
	}

	public final int TYPE_TTS_LOCAL = 1;
	public final int TYPE_TTS_CLOUD = 2;
	private final int FEED_TTS_TXT = 3;
	private final int FEED_TTS_END = 4;
	private final int START_STATE = 5;
	private final int STOP_STATE = 6;
	/**
	 * Starts at 7, a value no constant here uses, meaning nothing has been started yet; start
	 * accepts it just as it accepts STOP_STATE.
	 */
	private int STATE = 7;
	private final int FEED_TTS_START = 8;
	private final int FEED_TTS_STOP = 9;
	private final int FEED_TTS_DATA = 10;

	private QEngine mTtsEngine;
	private String mResTts;
	private QAudio mAudio;
	private Context mContext;
	private Message message;
	/**
	 * Bound to the FeedTTSData looper and assigned by that thread inside run, not by the
	 * constructor.
	 */
	private Handler mHandler;
	private Handler handler;
	private String mPath;
	private FeedTTSData feedTtsData;
	private String mTtsTxt = "";
	private String mStopTxt = "";
	/**
	 * Set to true only by a successful engine init; setVoice, setTtsRes and start return false
	 * while it is false.
	 */
	private boolean initSuccessed = false;
	private int TYPE_TTS;

	/**
	 * mPath is the app's files directory with a trailing slash, and every qvoice resource path
	 * below is built from it. The feed thread is started before the main-thread handler is
	 * created.
	 */
	TtsHelper(Context context) {
		mContext = context;
		mPath=mContext.getApplicationContext().getFilesDir().getAbsolutePath()+"/";
		mTtsEngine = new QEngine();
		mAudio = new QAudio();
		Log.d(TAG, "maudio:" + mAudio);
		feedTtsData = new FeedTTSData();
		feedTtsData.start();

		// Runs on the main looper and turns the engine's TTS start, data and end events into
		// messages for the FeedTTSData thread.
		handler = new Handler(Looper.getMainLooper()){
			public void handleMessage(Message msg) {
				byte data[] = null;
				if (msg.obj != null) {
					data = (byte[]) msg.obj;
				}
				switch (msg.what) {
				// mTtsTxt is sent along so the feed thread records which text is playing.
				case QEngine.QENGINE_TTS_START:
					Log.d(TAG, "QENGINE_TTS_START");
					message = mHandler.obtainMessage();
					message.what = FEED_TTS_START;
					message.obj = mTtsTxt;
					mHandler.sendMessage(message);
					break;
				case QEngine.QENGINE_TTS_DATA:
					message = mHandler.obtainMessage();
					message.what = FEED_TTS_DATA;
					message.obj = data;
					mHandler.sendMessage(message);
				    // getData runs on the main thread right after the chunk is queued for the feed
				    // thread, without waiting for it to play.
				    if(mListener!=null){
				    	mListener.getData(data);
				    }
					break;
				case QEngine.QENGINE_TTS_END:
					Log.d(TAG, "QENGINE_TTS_END");
					message = mHandler.obtainMessage();
					message.what = FEED_TTS_END;
					message.obj = data;
					mHandler.sendMessage(message);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Each call builds a new TtsHelper with its own feed thread and replaces the stored instance;
	 * it never returns an earlier one.
	 */
	public static TtsHelper getInstance(Context context) {
		mTtsHelper = new TtsHelper(context);
		return mTtsHelper;
	}

	public void setListener(GalretraTtsListener listener) {
		mListener = listener;
	}

	/**
	 * audioCfgPath:音频属性配置
	 * params:合成效果配置参数
	 * */
	public boolean init(long session, String audioCfgPath, String params) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}

		boolean ret;
		ret = checkRecBin(audioCfgPath, "audio.cfg 配置文件不存在！");
		if (!ret) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return ret;
		}
		ret = mAudio.newAudio(session, audioCfgPath);
		if (!ret) {
			Log.e(TAG, "new audio failed");
			return ret;
		}
		mAudio.startPlay();
		ret = mTtsEngine.init(session, params, handler);
		if (ret) {
			initSuccessed = true;
			return true;
		}
		initSuccessed = false;
		Log.e(TAG, " init failed");
		return false;
		
	}

	/**
	 * Uses files under mPath + "qvoice/", as unpacked by copyRes. Type 1 checks the local resource
	 * and type 2 the cloud resource before the engine init; any other type skips the check and
	 * passes whatever mResTts already holds.
	 */
	public boolean init(long session, int type) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		boolean ret;

		ret = checkRecBin(mPath+"qvoice/audio.cfg", "audio.cfg 配置文件不存在！");

		if (!ret) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return ret;
		}

		ret = mAudio.newAudio(session, mPath+"qvoice/audio.cfg");
		Log.d(TAG, "audio new:" + ret);
		if (!ret) {
			Log.e(TAG, "new audio failed");
			return ret;
		}
		mAudio.startPlay();

		TYPE_TTS = type;
		switch (type) {
		case TYPE_TTS_LOCAL:
			mResTts = "role=tts;cfg=" + mPath
					+ "qvoice/tts.cfg;use_bin=0;res=girl;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
			ret = checkRecBin(mPath + "qvoice/nannan512.bin", "本地合成资源不存在!");
			if (!ret) {
				Log.e(TAG, "本地合成资源不存在!");
				return ret;
			}
			break;
		case TYPE_TTS_CLOUD:
			mResTts = "role=tts;cfg=" + mPath
					+ "qvoice/cldtts.v0.2.0.bin;use_bin=1;res=girl;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
			ret = checkRecBin(mPath + "qvoice/cldtts.v0.2.0.bin", "云端合成资源不存在!");
			if (!ret) {
				Log.e(TAG, "云端合成资源不存在!");
				return ret;
			}
			break;
		default:
			break;
		}
		ret = mTtsEngine.init(session, mResTts, handler);
		if (ret) {
			initSuccessed = true;
			return true;
		}
		initSuccessed = false;
		Log.e(TAG, " init failed");
		return false;

	}
	
	/**
	 * type:1或2
	 * cfgPath:audio.cfg配置文件路径
	 * resPath：资源文件路径
	 * */
	public boolean init(long session,int type,String cfgPath,String resPath){
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		boolean ret;

		ret = checkRecBin(cfgPath, "audio.cfg 配置文件不存在！");

		if (!ret) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return ret;
		}

		ret = mAudio.newAudio(session, cfgPath);
		if (!ret) {
			Log.e(TAG, "new audio failed");
			return ret;
		}
		mAudio.startPlay();

		TYPE_TTS = type;
		switch (type) {
		case TYPE_TTS_LOCAL:
			mResTts = "role=tts;cfg=" + resPath
					+ ";use_bin=1;coreType=tac.tts;res=chn;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
			ret = checkRecBin(resPath, "本地合成资源不存在!");
			if (!ret) {
				Log.e(TAG, "本地合成资源不存在!");
				return ret;
			}
			break;
		case TYPE_TTS_CLOUD:
			mResTts = "role=tts;cfg=" + resPath
					+ ";use_bin=1;coreType=tac.tts;res=eng;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
			ret = checkRecBin(resPath, "云端合成资源不存在!");
			if (!ret) {
				Log.e(TAG, "云端合成资源不存在!");
				return ret;
			}
			break;
		default:
			break;
		}
		ret = mTtsEngine.init(session, mResTts, handler);
		Log.d(TAG, "params:" + mResTts);
		if (ret) {
			initSuccessed = true;
			return true;
		}
		initSuccessed = false;
		Log.e(TAG, " init failed");
		return false;
	}

	/**
	 * For example, vol 2, speed 1.0 and pitch 1.0 give
	 * "tts_volume=2.0;tts_speed=1.0;tts_pitch=1.0;", since a double is concatenated with its
	 * decimal point. Returns true only when the engine's set returns 0.
	 */
	public boolean setVoice(double vol, double speed, double pitch) {
		if (initSuccessed) {
			int result;
			String stringVoice = "tts_volume=" + vol + ";tts_speed=" + speed
					+ ";tts_pitch=" + pitch + ";";
			result = mTtsEngine.set(stringVoice);
			if (result == 0) {
				return true;
			}
			Log.e(TAG, "set voice failed");
			return false;
		}
		return false;
	}

	public boolean setTtsRes(String ttsRole) {
		if (initSuccessed) {
			int result;
			String stringVoice = "res=" + ttsRole + ";";
			result = mTtsEngine.set(stringVoice);
			if (result == 0) {
				return true;
			}
			Log.e(TAG, "set ttsRole failed");
			return false;
		}
		return false;
	}

	/**
	 * Runs only when STATE is 7 or STOP_STATE and init succeeded. STATE becomes START_STATE only
	 * after the engine start returns 0, and the feed thread sets it back to STOP_STATE when
	 * synthesis ends.
	 */
	public boolean start(String txt) {
		if (STATE == STOP_STATE || STATE == 7) {
			if (initSuccessed) {
				mTtsTxt = txt;
				int result = mTtsEngine.start();
				if (result != 0) {
					Log.e(TAG, "tts engien start failed");
					return false;
				}
				STATE = START_STATE;
				feedTxt(mTtsTxt);
				return true;
			}
			Log.e(TAG, "tts engine not stop");
			return false;
		}
		Log.e(TAG, "");
		return false;
	}

	void feedTxt(String txt) {

		// The whole text goes in one END feed; String.getBytes() encodes with the platform default
		// charset, which is UTF-8 on Android.
		int result = mTtsEngine.feed(mTtsTxt.getBytes(), QEngine.FeedType.QENGINE_FEED_END);
		if (result != 0) {
			Log.e(TAG, "feed txt failed");
			return;
		}
	}

	/**
	 * Has effect only in START_STATE. The audio is interrupted first, and STATE returns to
	 * STOP_STATE only if both cancelEngine and reset succeed; otherwise it stays START_STATE.
	 */
	public boolean stop() {
		boolean ret = false;
		if (STATE == START_STATE) {
			mAudio.interruptPlay();
			ret=mTtsEngine.cancelEngine();
			if(ret){
				int retId=mTtsEngine.reset();
				if (retId == 0) {
					STATE = STOP_STATE;
					return true;
				}
				Log.e(TAG, "reset failed ");
				return false;
			}
			Log.e(TAG, "set stop failed");
			return ret;

		}
		return ret;
	}

	/**
	 * Stops and deletes the audio before destroying the engine, and at the end clears the static
	 * instance reference.
	 */
	public void delete() {
		mAudio.stopPlay();
		mAudio.deleteAudio();
		mTtsEngine.destory();
		// The feed thread ends with its looper.
		if (mHandler != null) {
			mHandler.getLooper().quit();
		}
		mTtsHelper = null;
	}

	/*
	 * 拷贝资源文件到手机
	 */
	public void copyRes(int res) {
		String pathString = mPath + "qvoice";
		if(FileUtils.existes(pathString)){
		}else {
			try {
				pathString = mPath + "qvoice.zip";
				InputStream stream = mContext.getResources().openRawResource(
						res);
				try {
					FileUtils.copyFile2(pathString, stream);
				} finally {
					stream.close();
				}
				ZipUtils.unZip(mPath, pathString);
				FileUtils.rmFile(mPath+"qvoice.zip");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Read and written only on the feed thread. It stays true until the first data chunk of an
	 * utterance has been played, so playStart fires at most once per utterance.
	 */
	boolean first = true;

	/**
	 * Prepares a looper on this thread, builds mHandler on it and loops until delete quits that
	 * looper.
	 */
	private class FeedTTSData extends Thread {
		public void run() {
			Looper.prepare();
			mHandler = new Handler(Looper.myLooper()) {
				// super.dispatchMessage runs first, so any callback or handleMessage for the
				// message runs before the switch below.
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);

					switch (msg.what) {
					case FEED_TTS_START:
						// 设置播放的采样率、声道、采样格式
						// playerSetFormat(int freq, int channels, int
						// sampleBits);
						// freq: 设置播放的频率
						// channels: 设置播放的声道，1 单声道，2 立体声
						// sampleBits: 设置播放的采样格式，可以填 1 或者 2，1 =
						// 8bit, 2 = 16bit
						mAudio.playerSetFormat(16000, 1, 2);
						// mStopTxt keeps this text for playEnd, since mTtsTxt can be overwritten
						// by the next start call on another thread.
						mTtsTxt = (String) msg.obj;
						mStopTxt = mTtsTxt;
						break;

					case FEED_TTS_DATA:
							mAudio.playData((byte[]) msg.obj,0,0);
							// playStart is skipped when stop has already set STATE to STOP_STATE,
							// and first then stays true.
							if (first && mListener != null && STATE != STOP_STATE) {
								mListener.playStart(mTtsTxt);
								first = false;

							}
						break;

					case FEED_TTS_END:
						mAudio.playData((byte[]) msg.obj,1,1);
						// playEnd goes to a listener that heard playStart; the state change to
						// STOP_STATE and the engine reset happen with or without one.
						if (mListener != null && !first) {
							mListener.playEnd(mStopTxt);
						}
						// STOP_STATE lets start accept the next text, and first is reset so the
						// next utterance gets its own playStart.
						STATE = STOP_STATE;
						first = true;
						mTtsEngine.reset();
						break;
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}




	/**
	 * Returns true when the file exists; otherwise it shows hint as a toast and returns false.
	 */
	private boolean checkRecBin(String path, String hint) {
		if (FileUtils.existes(path)) {
			return true;
		}
		ToastUtils.show(mContext, hint);
		return false;
	}
	
	
	
	private FileOutputStream mWavFile;
	
	/**
	 * mkdir creates only the last directory level. FileOutputStream truncates an existing
	 * cldtts.pcm, and if opening fails mWavFile keeps its previous value.
	 */
	public void createWavFile() {
		File file = new File("/sdcard/qvoice/");
	    if (!file.exists() && !file.isDirectory()){
	    	file.mkdir();
	    }
		try {
			mWavFile = new FileOutputStream("/sdcard/qvoice/cldtts.pcm");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void saveWavData(byte[] wavData) {
		// Nothing is written if createWavFile has not run or could not open the file.
		if (mWavFile == null) {
			return;
		}
		try {
			mWavFile.write(wavData, 0, wavData.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
