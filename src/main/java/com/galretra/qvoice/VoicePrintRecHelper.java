package com.galretra.qvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galretra.utils.FileUtils;
import com.galretra.utils.Recoder;
import com.galretra.utils.ToastUtils;
import com.galretra.utils.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

/**
 * Singleton wrapper around two QVoicePrintRec engines plus a background thread that pulls audio
 * from Recoder and hands it to the listener while a registration runs.
 */
public class VoicePrintRecHelper {

	private String TAG = "qtk-" + VoicePrintRecHelper.class.getSimpleName();

	private static GalretraVprListener mListener = null;
	private static volatile VoicePrintRecHelper mVprHelper = null;
	private final int START_STATE = 0;
	private final int STOP_STATE = 1;
	public final int TYPE_ASR_LOCAL = 2; // 本地资源类型
	public final int TYPE_ASR_CLOUD = 3; // 云端资源类型
	private boolean initSuccessed = false;
	private Thread mRecordThread = null;
	private int STATE = 4;
	private QVoicePrintRec mRecEngine = null, mRegisterEngine = null;

	private Context mContext = null;
	private Handler mHandler = null;

	private FileOutputStream mWavFile;
	private String mPath = "";
	private byte[] mData = null;
	private String mResAsr = "", mResRegister = "";
	byte[] mRecordWav = null;

	private Recoder mRecorder;
	private Semaphore mSem;
	private volatile boolean mRunning;
	private volatile boolean mStart;
	private int mResultCode;
	private byte[] mUserName;
	private boolean mIsUseRecord;

	VoicePrintRecHelper(Context context) {
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		mRecEngine = new QVoicePrintRec();
		mRegisterEngine = new QVoicePrintRec();
		mRecorder = new Recoder();
		mSem = new Semaphore(0);
		mIsUseRecord = true;
		mRunning = true;
		mStart = false;
		// Engine results come back on the main looper, with a QVOIVE_PRINT_* code in msg.what.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 第一个字节为结果码，其余为用户名
				if (msg.obj != null) {
					// Payload layout is one result-code byte followed by the user name bytes. For
					// {0x01,'a','b'}, mResultCode is 1 and mUserName is "ab". A message with null
					// obj reuses both from the previous message.
					mData = (byte[]) msg.obj;
					mResultCode = mData[0];
					int len = mData.length - 1;
					mUserName = new byte[len];
					for (int i = 0; i < len; i++) {
						mUserName[i] = mData[i + 1];
					}
				}

				switch (msg.what) {
				case QVoicePrintRec.QVOIVE_PRINT_RESULT:
					if (mListener != null) {
						mListener.voicePrintResult(new String(mUserName), mResultCode);
					}
					break;
				case QVoicePrintRec.QVOIVE_PRINT_ADD:
					if (mListener != null) {
						mListener.voicePrintAdd(new String(mUserName), mResultCode);
					}
					break;
				case QVoicePrintRec.QVOIVE_PRINT_QUERY:
					if (mListener != null) {
						mListener.voicePrintQuery(new String(mUserName), mResultCode);
					}
					break;
				case QVoicePrintRec.QVOIVE_PRINT_DELETE:
					if (mListener != null) {
						mListener.voicePrintDelete(new String(mUserName), mResultCode);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// The worker starts here but blocks on the semaphore until startRegister or registerDelete
		// releases a permit.
		mRecordThread = new Thread(new Runnable() {
            public void run() {
                run_thr();
            }
        });
		mRecordThread.start();
	}
	
	/**
	 * Loop body: while mStart is true, poll the recorder and forward each non-empty chunk (an
	 * empty one is the recorder's wake signal).
	 * Otherwise block on the semaphore so the thread does not spin. mRunning is checked once per
	 * pass, so shutdown also needs a release to wake it.
	 */
	void run_thr()
	{
        try {
            mSem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (mRunning)
        {
            if (mStart) {

				mRecordWav = mRecorder.popAudio();
                if (mRecordWav != null && mRecordWav.length > 0) {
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
	 * The context passed on the first call is the one kept. Later contexts are ignored.
	 */
	public static VoicePrintRecHelper getInstance(Context context) {
		if (mVprHelper == null) {
			synchronized (VoicePrintRecHelper.class) {
				if (mVprHelper == null) {
					mVprHelper = new VoicePrintRecHelper(context);
				}
			}
		}
		return mVprHelper;
	}

	public void setListener(GalretraVprListener listener) {
		mListener = listener;
	}

	/**
	 * path must point to an existing file, otherwise a toast is shown and the engine is not
	 * touched. initSuccessed tracks only the latest init result.
	 */
	public boolean initRegister(String path, String res) {

		Log.d(TAG, "audio cfg:" + path);
		if (checkRecBin(path, "audio.cfg 配置文件不存在！") == false) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}

		boolean ok = mRegisterEngine.registerInit(res, mHandler);
		if (ok) {
			initSuccessed = true;
		} else {
			initSuccessed = false;
			Log.e(TAG, "voice print init failed！");
			return false;
		}

		return true;
	}


	/**
	 * Allowed only from the stopped state or the initial state 4, and only after a successful
	 * init. With isUseRecord false the caller must push audio through registerFeed itself. The
	 * recorder runs at 16000 Hz, mono, with the 50 passed as the third argument.
	 */
	public boolean startRegister( boolean isUseRecord) {
		if ((STATE == STOP_STATE || STATE == 4) && initSuccessed) {
			int ret = mRegisterEngine.registerStart();
			if (ret == 0) {
				if (isUseRecord) {
					mIsUseRecord = true;
					mRecorder.start(16000, 1, 50);
					mStart = true;
					mSem.release();
				} else {
					mIsUseRecord = false;
				}
				STATE = START_STATE;
				return true;
			} else {
				Log.d(TAG, "voice print start failed!");
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Audio is forwarded only while started. Otherwise 0 is returned without feeding.
	 */
	public int registerFeed(byte[] data, QVoicePrintRec.FeedType type) {
		boolean canFeed = false;
		int ret = 0;
		if (STATE == START_STATE) {
			canFeed = true;
			initSuccessed = true;
		}
		if (canFeed) {
			ret = mRegisterEngine.registerFeed(data, type);
		}

		return ret;
	}

	/**
	 * Writes the enrollment under name. Refused unless a registration is running.
	 */
	public boolean addUser(String name) {

		if (STATE == START_STATE) {
			initSuccessed = true;
		} else {
			Log.e(TAG, "请先启动引擎");
			return false;
		}
		if (initSuccessed) {
			int ret = mRegisterEngine.registerWrite(name);
			Log.d(TAG, "add user:" + ret);
			return ret == 0;
		}

		return false;
	}


	/**
	 * Clear mStart before releasing so the woken worker goes back to waiting instead of polling a
	 * stopped recorder. The end-of-feed marker must precede the reset.
	 */
	public boolean stopRegister() {

		if (STATE == START_STATE) {
			if (mIsUseRecord) {
				mStart = false;
				mSem.release();
				mRecorder.stop();
			}

			mRegisterEngine.registerFeed(null, QVoicePrintRec.FeedType.QENGINE_FEED_END);
			mRegisterEngine.registerReset();
			STATE = STOP_STATE;
			return true;
		}

		return false;
	}

	/**
	 * Shuts the worker down. The release wakes a thread blocked in acquire so it can see mRunning
	 * false and exit before join returns. Clearing the singleton lets the next getInstance build
	 * a new helper with a new thread.
	 */
	public void registerDelete() {
		// A second delete finds the worker already ended and returns.
		if (mRunning == false) {
			return;
		}

		mRunning = false;
		
		try {
			mSem.release();
			mRecordThread.join();
			if (mStart && mIsUseRecord) {
				mStart = false;
				mRecorder.stop();
			}

			mRegisterEngine.registerDelete();
			
			mVprHelper = null;
			mRecordThread = null;
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks the raw zip resource into files/qvoice only when that directory is absent, so
	 * changed resources are not recopied over an existing one.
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
				Log.d(TAG, "copy res done");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean checkRecBin(String fn, String txt) {
		if (FileUtils.existes(fn) == false) {
			ToastUtils.show(mContext, txt);
			return false;
		}
		return true;
	}

	/**
	 * Opens a fresh output stream each call and truncates any previous file. saveWavData writes
	 * nothing unless this has succeeded.
	 */
	public void createWavFile() {
		
		File dir = new File("/sdcard/qvoice/");
		// 判断文件夹是否存在，如果不存在就创建，否则不创建
		if (!dir.exists() && !dir.isDirectory()) {
			dir.mkdir();
		}
		
		//创建pcm文件
		try {
			mWavFile = new FileOutputStream("/sdcard/qvoice/cldasr.pcm");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void saveWavData(byte[] wavdata) {
		if (mWavFile == null) {
			return;
		}
		try {
			mWavFile.write(wavdata, 0, wavdata.length);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	public interface GalretraVprListener {
		public void voicePrintResult(String result, int score);

		public void voicePrintAdd(String name, int result);

		public void voicePrintQuery(String name, int result);

		public void voicePrintDelete(String name, int result);

		public void getData(byte[] data);
		
		public void getVolume(int volume);
	}

}
