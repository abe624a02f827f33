/*
 * Wraps a QEngine wake-up engine and a QAudio recorder as one process-wide helper, and relays
 * engine events from the main looper to a single static listener. The expected order is copyRes
 * when the default config path is used, then init, then start, with audio fed either by the worker
 * thread from the recorder or by the caller through feedData, then stop, and finally delete. The
 * worker thread started in the constructor shares mStart, mRunning and a semaphore with start,
 * stop and delete. STATE goes from 10 (never started) to START_STATE on start and to STOP_STATE on
 * stop.
 */
package com.galretra.qvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galretra.utils.FileUtils;
import com.galretra.utils.ToastUtils;
import com.galretra.utils.WaveUtils;
import com.galretra.utils.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class WakeUpHelper {

	private final String TAG = "qtk-" + WakeUpHelper.class.getSimpleName();
	/**
	 * Static, so setListener on any instance replaces the listener for all of them, and it is kept
	 * after delete for the next instance.
	 */
	private static GalretraWakeUpListener mListener = null;
	private static volatile WakeUpHelper mHelper = null;
	private final int START_STATE = 0;
	private final int STOP_STATE = 1;
	private boolean initSuccessed = false;
	private Thread mRecordThread;
	/**
	 * 10 means never started; start accepts it like STOP_STATE, so the first start needs no
	 * earlier stop.
	 */
	private int STATE = 10;
	private Handler mHandler = null;
	private QEngine mWakeUpEngine = null;
	private Context mContext = null;
	private FileOutputStream mWavFile;
	private String mPath = "";
	private byte[] mData = null;
	private QAudio mAudio;
	private byte[] mRecordWav = null;

	/**
	 * Starts with zero permits, so the worker blocks in its first acquire until start or delete
	 * releases one.
	 */
	private Semaphore mSem;
	private volatile boolean mRunning ;
	private volatile boolean mStart ;
	/**
	 * Decides who feeds the engine: true means the worker feeds recorder chunks, false means the
	 * caller feeds through feedData.
	 */
	private boolean mIsUseRecord;

	WakeUpHelper(Context context){
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		mWakeUpEngine = new QEngine();
		mAudio = new QAudio();
		mSem = new Semaphore(0);
		mIsUseRecord = true;
		mRunning = true;
		mStart = false;
		// A null obj leaves mData at the previous payload.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				}

				// msg.what holds a QEngine event code; codes not listed reach default and are
				// ignored.
				switch (msg.what) {
				case QEngine.QENGINE_SPEECH_START:
					if (mListener != null) {
						mListener.speechStart();
					}
					break;
				case QEngine.QENGINE_SPEECH_PCM_DATA:
					if (mListener != null) {
						mListener.speechData(mData);
					}
					break;
				case QEngine.QENGINE_SPEECH_END:
					if (mListener != null) {
						mListener.speechEnd();
                    }
					break;
				case QEngine.QENGINE_AEC_WAKE:
					if (mListener != null){

						mListener.wakeUP();

					}
					break;
				case QEngine.QENGINE_AEC_CANCEL:
					if (mListener != null) {

						mListener.wakeUpCancel();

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
	 * The first acquire waits for start or delete. While mStart is true, each non-null recorder
	 * chunk goes to the engine and then to the listener's getData, on this thread rather than the
	 * main one. When mStart is false the thread blocks again. mRunning is checked only between
	 * passes, so delete must release a permit for the loop to end.
	 */
	void run_thr()
	{
        try {
            mSem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (mRunning) {
            if (mStart) {

                mRecordWav = mAudio.readRecordData();
                if (mRecordWav != null) {
                    mWakeUpEngine.feed(mRecordWav, QEngine.FeedType.QENGINE_FEED_DATA);
                    if (mListener!=null) {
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
	 * Double-checked locking on the volatile mHelper. Only the context from the first call is
	 * kept; later contexts are ignored.
	 */
	public static WakeUpHelper getInstance(Context context) {
		if (mHelper == null) {
			synchronized (WakeUpHelper.class) {
				if (mHelper == null) {
					mHelper = new WakeUpHelper(context);
				}
			}
		}
		return mHelper;
	}

	public void setListener(GalretraWakeUpListener listener) {
		mListener = listener;
	}

	/**
	 * Reads the audio.cfg that copyRes unpacks under the files directory. A zero session fails
	 * before any file or engine work. The steps run in order: config check, audio creation, then
	 * engine init with mHandler so that events reach the main looper.
	 */
	public boolean init(long session, String resWakeUp) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		if (checkRecBin(mPath + "qvoice/" + "audio.cfg", "audio.cfg 配置文件不存在！") == false) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}
		boolean audio_new = mAudio.newAudio(session, mPath + "qvoice/"
				+ "audio.cfg");
		Log.d(TAG, "audio new:" + audio_new);
		if (audio_new == false) {
			Log.e(TAG, "new audio failed");
			return false;
		}
		boolean init_ret = mWakeUpEngine.init(session, resWakeUp, mHandler);
		if (init_ret) {
			initSuccessed = true;
		} else {
			initSuccessed = false;
			Log.e(TAG, "weakup init failed！");
			return false;
		}

		return true;
	}

	/**
	 * Runs the same steps as the other init, but with a config path given by the caller.
	 */
	public boolean init(long session, String path, String resWakeUp) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		if (checkRecBin(path, "audio.cfg 配置文件不存在！") == false) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}
		boolean audio_new = mAudio.newAudio(session, path);
		Log.d(TAG, "audio new:" + audio_new);
		if (audio_new == false) {
			Log.e(TAG, "new audio failed");
			return false;
		}
		boolean init_ret = mWakeUpEngine.init(session, resWakeUp, mHandler);
		if (init_ret) {
			initSuccessed = true;
		} else {
			initSuccessed = false;
			Log.e(TAG, "wakeup init failed！");
			return false;
		}

		return true;
	}

	/**
	 * Succeeds only after a successful init and when not already started; a nonzero engine start
	 * code returns false and leaves STATE unchanged. With isUseRecord, the recorder starts before
	 * mStart is set and the permit is released, so the worker's first read finds it running.
	 */
	public boolean start( boolean isUseRecord) {

		if ((STATE == STOP_STATE || STATE == 10) && initSuccessed) {
			int ret = mWakeUpEngine.start();
			if (ret == 0) {
				if (isUseRecord) {
					mIsUseRecord = true;

					mAudio.startRecord();

					mStart = true;
					mSem.release();
				} else {
					mIsUseRecord = false;
				}
				STATE = START_STATE;
				return true;
			} else {
				Log.e(TAG, "asr start failed！");
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Accepted only when started with recording off, so caller audio never mixes with recorder
	 * chunks. Returns true only when the engine's feed returns 0.
	 */
	public boolean feedData(byte[] data) {
		boolean isFed = false;
		boolean canFeed = false;
		int ret = 0;
		if (STATE == START_STATE && mIsUseRecord == false) {
			canFeed = true;
			initSuccessed = true;
		}
		if (canFeed) {
			ret = mWakeUpEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA);
			if (ret == 0) {
				isFed = true;
			}
		}

		return isFed;
	}

	/**
	 * mStart is cleared before the release, so the woken worker goes back into acquire instead of
	 * reading. The end-of-stream feed comes before reset. The result reflects only reset's code,
	 * and STATE becomes STOP_STATE either way.
	 */
	public boolean stop() {

		if (STATE == START_STATE) {
			if (mIsUseRecord) {
				mStart = false;

				mSem.release();
				boolean b = mAudio.stopRecord();
				Log.d(TAG, "stop Record:" + b);
			}

			mWakeUpEngine.feed(null, QEngine.FeedType.QENGINE_FEED_END);
			int error_code = mWakeUpEngine.reset();
			STATE = STOP_STATE;
			return error_code == 0;
		}

		return false;
	}

	/**
	 * Ends the worker, releases audio and the engine, then clears the singleton so the next
	 * getInstance builds a new helper. Recording still active is stopped first.
	 */
	public void delete() {
		// A second delete finds the worker already ended and returns.
		if (mRunning == false) {
			return;
		}

		mRunning = false;
		
		try {
			mSem.release();
			// join waits until the worker has left its loop, so no read or feed is running while
			// audio and the engine are released below.
			mRecordThread.join();
			if (mStart && mIsUseRecord) {
				mStart = false;
				mAudio.stopRecord();
			}
			mAudio.deleteAudio();

			mWakeUpEngine.destory();
			mHelper = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extracts only when the qvoice directory is absent. The raw resource is copied to qvoice.zip,
	 * unpacked into the files directory, and the zip is removed. An IOException is caught and
	 * printed.
	 */
	public void copyRes(int res) {

		String src = "qvoice";
		String dstRes = mPath + src;
		if (FileUtils.existes(dstRes) == false) {
			try {
				String target = mPath + "qvoice.zip";
				InputStream ins = mContext.getResources().openRawResource(res);
				try {
					FileUtils.copyFile2(target, ins);
				} finally {
					ins.close();
				}
				ZipUtils.unZip(mPath, target);
				FileUtils.rmFile(mPath + "qvoice.zip");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void createWavFile() {
		
		File dir = new File("/sdcard/qvoice/");
		// 判断文件夹是否存在，如果不存在就创建，否则不创建
		if (!dir.exists() && !dir.isDirectory()) {
			dir.mkdir();
		}
		
		//创建pcm文件
		try {
			// Each call opens a new stream, which truncates mic.pcm.
			mWavFile = new FileOutputStream("/sdcard/qvoice/mic.pcm");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every call appends PCM and then rewrites mic.wav from the whole PCM file, at 16000 Hz mono;
	 * nothing is written unless createWavFile opened mic.pcm.
	 */
	public void saveWavData(byte[] wavdata) {
		if (mWavFile == null) {
			return;
		}
		try {
			mWavFile.write(wavdata, 0, wavdata.length);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 把pcm转wav格式
		try {
			WaveUtils.Pcm2Wave("/sdcard/qvoice/mic.wav",
					"/sdcard/qvoice/mic.pcm", 16000, (short) 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false and shows txt as a toast when fn does not exist.
	 */
	private boolean checkRecBin(String fn, String txt) {
		if (FileUtils.existes(fn) == false) {
			ToastUtils.show(mContext, txt);
			return false;
		}
		return true;
	}

	public interface GalretraWakeUpListener {
		public void speechStart();

		public void speechData(byte[] data);

		public void speechEnd();

		public void wakeUP();

		public void getData(byte[] data);
		
		public void wakeUpCancel();
	}

}
