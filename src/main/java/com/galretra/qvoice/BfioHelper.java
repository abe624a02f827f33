/*
 * A singleton that couples a QAudio recorder with a QEngine processor and relays engine events to
 * two optional listener types. The constructor starts a record thread that blocks on a zero-permit
 * semaphore. start(true) begins recording and releases the semaphore, so the thread reads frames,
 * reports them and their volume, and feeds them to the engine. start(false) leaves the thread
 * idle, and callers push audio through feedData instead. Engine results come back as messages on a
 * main-looper handler, and the call order is init, start, stop, with delete ending the thread and
 * both native objects.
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
import java.util.concurrent.Semaphore;

/**
 * 麦克风阵列波束处理类
 * 
 * Thin wrapper over QEngine and QAudio. Listener callbacks from mHandler run on the main
 * thread, but getMicData and getVolume are called on the record thread.
 */
public class BfioHelper {
	private final String TAG = "qtk-" + BfioHelper.class.getSimpleName();
	private Context mContext;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile BfioHelper mBfioHelper = null;
	private QEngine mBfioEngine;
	private String mPath;
	/**
	 * Starts with zero permits; each release lets one blocked acquire in the record thread return.
	 */
	private Semaphore mSem;
	private Thread mRecordThread;
	private QAudio mAudio;
	/**
	 * Cleared only by delete; it ends the record loop.
	 */
	private volatile boolean mRunning;
	/**
	 * Switches the record loop between reading frames and waiting on mSem.
	 */
	private volatile boolean mStart;
	/**
	 * Records whether the last start used internal recording; feedData refuses data and stop only
	 * touches the recorder according to it.
	 */
	private boolean mIsUseRecord;
	private final int START_STATE = 0;
	private final int STOP_STATE = 1;
	// 初始状态：尚未启动过
	private int STATE = 10;
	/**
	 * Set by init and required by start and the set commands.
	 */
	private boolean initSuccessed = false;

	private Handler mHandler;
	/**
	 * Holds the last payload seen, so a message without obj leaves the previous payload in place.
	 */
	private byte[] mData = null;
	private String mResBfio ;


	/**
	 * Mirrors the last timer command that was sent, so startTimer and stopTimer only send when the
	 * state actually changes.
	 */
	private boolean mIsStopTimer = false;

	public interface GalretraArrayBfioListener {
		public void getData(byte[] data);
		public void onSpeechStart();
		public void onSpeechEnd();
		public void getPcmData(byte[] data);
		public void wakeUP();
		public void wakeInfo(String a);
		public void sleep();
		public void cancelAsr();
		public void wakeOneShot();
		public void wakeNormal();
		public void direction(String a);

	}
	public interface GalretraOneOrTwoBfioListerner {
		public void getPcmData(byte[] data);
		public void onSpeechStart();
		public void onSpeechEnd();
		public void wakeUP();
		public void sleep();
		public void cancelAsr();
		public void getVolume(int volume);
		public void getMicData(byte[] data);
		public void direction(String a);
	}

	/**
	 * Static, so every instance shares the listeners, although they are set through an instance
	 * method.
	 */
	private static GalretraArrayBfioListener mArrayListener=null;
	private static GalretraOneOrTwoBfioListerner mOneOrTowListener=null;
	/**
	 * Replaces both listeners on each call; pass null for the type that is not used.
	 */
	public void setListener(GalretraArrayBfioListener listener,GalretraOneOrTwoBfioListerner listerner){
		this.mArrayListener=listener;
		this.mOneOrTowListener=listerner;
	}

	/**
	 * Last frame read by the record thread.
	 */
	byte[] mRecordWav = null;
	/**
	 * Package-private; outside callers go through getInstance. The record thread starts here but
	 * waits until the first permit is released.
	 */
	BfioHelper(Context context) {
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		mBfioEngine = new QEngine();
		mSem = new Semaphore(0);
		mAudio = new QAudio();
		mIsUseRecord = true;
		mRunning = true;
		mStart = false;


		// Bound to the main looper, so engine messages are dispatched on the UI thread whatever
		// thread posts them.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				
				if (msg.obj != null) {
					mData=(byte[])msg.obj;
				}

				switch (msg.what) {
	
				case QEngine.QENGINE_SPEECH_START:// 检测到说话
					if(mArrayListener != null){
						mArrayListener.onSpeechStart();
					}
					
					if(mOneOrTowListener != null){
						mOneOrTowListener.onSpeechStart();
					}	
					break;
				
				// Ogg data, wake info, one-shot and normal wake reach only the array listener.
				// Direction and wake info decode the payload as a string with the platform charset.
				case QEngine.QENGINE_SPEECH_OGG_DATA:

					if(mArrayListener != null){
						mArrayListener.getData(mData);
					}
				
					break;		
				case QEngine.QENGINE_SPEECH_PCM_DATA:
					if(mArrayListener != null){
						mArrayListener.getPcmData(mData);
					}
				
					if(mOneOrTowListener != null){
						mOneOrTowListener.getPcmData(mData);
					}

					break;
				case QEngine.QENGINE_SPEECH_END:
					if(mArrayListener != null){
						mArrayListener.onSpeechEnd();
					}
			
					if(mOneOrTowListener != null){
						mOneOrTowListener.onSpeechEnd();
					}	
					break;
				case QEngine.QENGINE_AEC_WAKE:

					if(mArrayListener != null){
						mArrayListener.wakeUP();
					}
				
					if(mOneOrTowListener != null){
						mOneOrTowListener.wakeUP();
					}
		
				
					break;
				case QEngine.QENGINE_AEC_DIRECTION:

					if(mArrayListener != null){
						mArrayListener.direction( new String(mData));
					}
					if(mOneOrTowListener != null){
						mOneOrTowListener.direction( new String(mData));
					}		
					break;
				case QEngine.QENGINE_AEC_WAKE_INFO:

					if(mArrayListener != null){
						mArrayListener.wakeInfo(new String(mData));
					}
					break;

				case QEngine.QENGINE_AEC_SLEEP:

					if(mArrayListener != null){
						mArrayListener.sleep();
					}
	
					if(mOneOrTowListener != null){
						mOneOrTowListener.sleep();
					}	


					break;
				case QEngine.QENGINE_AEC_CANCEL:

					if(mArrayListener != null){
						mArrayListener.cancelAsr();
					}

					if(mOneOrTowListener != null){
						mOneOrTowListener.cancelAsr();
					}	

					break;		
				case QEngine.QENGINE_AEC_WAKE_ONESHOT:

					if(mArrayListener != null){
						mArrayListener.wakeOneShot();
					}

				
					break;			
				case QEngine.QENGINE_AEC_WAKE_NORMAL:

					if(mArrayListener != null){
						mArrayListener.wakeNormal();
					}
				
					break;					
				
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		mRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				run_thr();
			}
		});

		mRecordThread.start();
	}

	/**
	 * 识别录音线程
	 */
	void run_thr(){
		try {
				mSem.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	
		long time1=System.currentTimeMillis();
		// An interrupted acquire is only printed, and the loop checks its flags again.
		while(mRunning){
			if(mStart){
					mRecordWav = mAudio.readRecordData();
					long time2=System.currentTimeMillis();

					if(mRecordWav!=null) {

						if(mOneOrTowListener != null){
							mOneOrTowListener.getMicData(mRecordWav);
						}

						int volume=mAudio.calculateVolume(20, mRecordWav);
						// Volume is computed for every frame but reported only when more than 100
						// ms have passed since the last report. With frames at 0, 40, 80 and 120
						// ms, only the 120 ms frame reports, and the next report comes after 220
						// ms.
						if(time2-time1>100){

							if(mOneOrTowListener != null){
								mOneOrTowListener.getVolume(volume);
							}
							time1 = time2;
						}
						// Frames go to the engine after the listener has seen them, whether or not
						// any listener is set.
						mBfioEngine.feed(mRecordWav, QEngine.FeedType.QENGINE_FEED_DATA);
					}
			}else{
				try {
					mSem.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
	}

	/**
	 * 单例模式获取
	 * 
	 * @param context
	 * @return
	 */
	public static BfioHelper getInstance(Context context) {
		if (mBfioHelper == null) {
			synchronized (BfioHelper.class) {
				if (mBfioHelper == null) {
					 mBfioHelper = new BfioHelper(context);
				}
			}
		}
		return mBfioHelper;
	}




	/**
	 * 初始化
	 * 
	 * @param session
	 * @param resBfio
	 * @return
	 */
	public boolean init(long session,String resBfio) {
		if(session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}	
		
		if (!checkRecBin(mPath+"qvoice/"+"audio.cfg", "audio.cfg 配置文件不存在！")) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}

		// If the audio object fails, initSuccessed keeps its previous value.
		boolean ok = mAudio.newAudio(session, mPath+"qvoice/"+"audio.cfg");
		Log.d(TAG, "audio new:" + ok);
		if(!ok){
			Log.e(TAG, "new audio failed");
			return false;
		}

	
		// Passing mHandler here is what routes engine events to the listener dispatch above.
		ok = mBfioEngine.init(session,resBfio,mHandler);
		if (ok ) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e(TAG, "asr init failed！");
			return false;
		}
	}

	/**
	 * 启动识别
	 * 
	 * @return
	 */
	public boolean start(boolean bRecord) {		
		// && binds tighter than ||, so this reads (STATE is neither STOP_STATE nor the initial 10)
		// || init failed. Starting again while already started therefore returns false.
		if(STATE != STOP_STATE && STATE != 10 ||initSuccessed==false ) {			
			return false;
		}
		int ret = mBfioEngine.start();
		if (ret!=0) {
			Log.e(TAG, "bfio start failed！");
			return false;
		}

		if(bRecord){
			mIsUseRecord = true;
			mAudio.startRecord();
			// mStart is set before the release so that the woken thread goes straight into
			// reading.
			mStart = true;
			mSem.release();
		}else{
			mIsUseRecord = false;
		}
		STATE = START_STATE;		

		return true;
	}

	public  boolean setMic(String cmd){
		if(initSuccessed==false ) {			
			return false;
		}
		// The command string is passed to the engine unchanged, and a nonzero result counts as
		// failure.
		int ret = mBfioEngine.set(cmd);
		if (ret!=0) {
			Log.e(TAG, "set mic failed！");
			return false;
		}
		return true;

	}

	public boolean startTimer(){
		if(initSuccessed==false || !mIsStopTimer) {			
			return false;
		}
		String cmd= "stop_timer=0;";
		int ret = mBfioEngine.set(cmd);
		if (ret!=0) {
			Log.e(TAG, "start timer failed！");
			return false;
		}
		mIsStopTimer = false;
		return true;
	}

	public boolean stopTimer(){
		if(initSuccessed==false || mIsStopTimer) {			
			return false;
		}
		String cmd= "stop_timer=1;";
		int ret = mBfioEngine.set(cmd);
		if (ret!=0) {
			Log.e(TAG, "stop timer failed！");
			return false;
		}
		mIsStopTimer = true;
		return true;
	}

	public boolean setBeam(String name){
		if(initSuccessed==false ) {			
			return false;
		}
		int ret = mBfioEngine.set(name);
		if (ret!=0) {
			Log.e(TAG, "set mic failed！");
			return false;
		}
		return true;
	}

	public boolean setWakeWord(String name){
		// Wraps the name in quotes, so the name hi becomes the command wakewrd="hi";.
		String cmd= "wakewrd=\"" + name + "\";";
		if(initSuccessed==false ) {			
			return false;
		}
		int ret = mBfioEngine.set(cmd);
		if (ret!=0) {
			Log.e(TAG, "set wake word failed！");
			return false;
		}
		return true;
	}
	
	public boolean feedData(byte[] data){
		// Accepts data only while started with bRecord false; with internal recording the record
		// thread feeds the engine itself.
		if(STATE != START_STATE || mIsUseRecord){
			return false;
		}
		initSuccessed = true;
		if(initSuccessed == false) {			
			return false;
		}
		int ret =mBfioEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA);
		if (ret!=0) {
			return false;
		}
		return true;
	}
	
	/**
	 * 停止识别
	 * 
	 * @return
	 */
	public  boolean stop() {
		if(STATE != START_STATE) {
			return false;
		}
		int ret=0;
		// Clearing mStart makes the loop stop reading, and the released permit lets a waiting
		// thread pass once before it blocks again.
		if(mIsUseRecord){
			mStart = false;
			mSem.release();	
			mAudio.stopRecord();
		}
		// STATE becomes STOP_STATE even when reset fails, so start can be called again.
		ret =mBfioEngine.reset();
		STATE = STOP_STATE;
		return ret==0;
	}

	/**
	 * 关闭
	 */
	public void delete() {
		// A second delete finds the record thread already ended and returns.
		if(!mRunning) {
			return;
		}
		mRunning = false;

		try {
			// The release wakes a thread blocked in acquire so it sees mRunning false and ends
			// before the join.
			mSem.release();
			mRecordThread.join();
			if(mStart){
				if(mIsUseRecord){
					mStart = false;					
					mAudio.stopRecord();
				}
				
			}
			// If the join is interrupted, the audio, the engine and the singleton field are left
			// as they are.
			mAudio.deleteAudio();
	
			mBfioEngine.destory();
			// Clearing the singleton lets a later getInstance build a fresh helper with a new
			// record thread.
			mBfioHelper = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}


	/**
	 * Runs only when the qvoice directory is absent. It copies the raw resource to qvoice.zip,
	 * unzips it into the files dir and removes the zip. The stream is closed even if the copy
	 * throws.
	 */
	public void copyRes(int resFile){
		String file="qvoice";

		String fileName = mPath+file;

		if(!FileUtils.existes(fileName)){
			try {
				InputStream is = mContext.getResources().openRawResource(resFile);//提前已经将压缩包放入raw目录中
				try {
					FileUtils.copyFile2(mPath+"qvoice.zip",is);//提前已经将压缩包放入raw目录中
				} finally {
					is.close();  
				}
				ZipUtils.unZip(mPath, mPath+"qvoice.zip");
				FileUtils.rmFile(mPath+"qvoice.zip");
			} catch (IOException e1) {
				e1.printStackTrace();
			}  
		}    
	}

	private FileOutputStream mWavFile;
	public void createWavFile(){
		// mkdir creates only this last path level; failures are not checked, and the open below
		// reports them.
		File file1=new File("/sdcard/qvoice/");
		if (!file1.exists() && !file1.isDirectory()){
			file1.mkdir(); 
		}

		try {
			// Truncates any earlier mic.pcm. On failure mWavFile keeps its previous value.
			mWavFile = new FileOutputStream("/sdcard/qvoice/mic.pcm");  
		} catch (FileNotFoundException e){
			e.printStackTrace();
		}
	}


	/**
	 * Writes nothing unless createWavFile has opened mWavFile.
	 */
	public void saveWavData(byte[] wavs){
		if (mWavFile == null) {
			return;
		}
		try {
			mWavFile.write(wavs, 0, wavs.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 检查文件是否存在
	 * 
	 * @param fileName
	 * @param errorInfo
	 * @return
	 */
	private boolean checkRecBin(String fileName, String errorInfo) {
		if (!FileUtils.existes(fileName)) {
			ToastUtils.show(mContext, errorInfo);
			return false;
		}
		return true;
	}

}
