/*
 * Wraps one QEngine for semantic understanding of text and relays its output through a static
 * listener. Each init passes the session, a semdlg config string and a main-looper Handler to the
 * engine; the string is built from a type and resource path, or supplied by the caller. start
 * feeds the text as bytes, the engine posts result or no-response messages to the Handler, and the
 * Handler calls the listener on the main thread. initSuccessed gates start; stop resets the
 * engine, and delete destroys it and drops the shared instance.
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

/** 
 * @ClassName: NluHelper 
 * @Description: 语义理解功能帮助类
 */ 
public class NluHelper {

	private String TAG = "qtk-" + NluHelper.class.getSimpleName();
	private byte[] mData;

	private static NluHelper mCldNluHelper = null;
	private static GalretraNluListener listener = null;
	private QEngine mNluEngine;
	private Context mContext;
	private String mPath;

	/**
	 * Config from the last typed init; it keeps its value between calls and is null before any
	 * typed init.
	 */
	private String mResNlu;

	public final int TYPE_NLU_LOCAL = 1; //本地语义
	public final int TYPE_NLU_CLOUD = 2; //云端语义

	private Handler mHandler;
	
	/**
	 * Every init that gets past the session check sets it from the engine's result, and only start
	 * reads it; stop and delete leave it unchanged.
	 */
	private boolean initSuccessed;

	NluHelper(Context context) {
		initSuccessed = false;
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		mNluEngine = new QEngine();
		mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// mData keeps the last payload, so a message without obj sees the previous bytes.
				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				}
				switch (msg.what) {
				case QEngine.QENGINE_SEMDLG_DATA: // 得到语义理解结果
					String res = new String(mData);
					if (listener != null) {
						listener.getResult(res);
					}
						break;
				case QEngine.QENGINE_NO_RESPONSE:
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
	}// 构造函数END

	/**
	 * @return NluHelper
	 * @Title: getInstance
	 * @Description: 获取NluHelper类对象
	 * 
	 */
	public static NluHelper getInstance(Context context) {
		// As in EngEvalHelper, the instance is reused; the context from the first call is kept
		// until delete().
		if (mCldNluHelper == null) {
			mCldNluHelper = new NluHelper(context);
		}
		return mCldNluHelper;
	}// END

	/**
	 * @ClassName: GalretraNluListener
	 * @Description: NluHelper监听器接口类，返回数据反馈
	 */
	public interface GalretraNluListener {
		void getResult(String result);
		void noResponse();
	}// END

	/**
	 * @Title: setListener
	 * @Description: 对NluHelper点进行监听
	 * @param l
	 */
	public void setListener(GalretraNluListener l) {
		listener = l;
	}// END

	/**
	 * @Title: init
	 * @Description: 初始化语义理解引擎
	 * @param session
	 * @param type
	 * @return boolean
	 * 
	 */
	public boolean init(long session, int type) {
		// A zero session returns before mResNlu or initSuccessed change.
		if(session == 0){
			Log.e(TAG,"init session failed");
			return false;
		}
		switch (type) {
		case TYPE_NLU_LOCAL:
			mResNlu = "role=semdlg;cfg=" + mPath
					+ "qvoice/localsemdlg.bin;use_bin=1;active_when_start=0;"
					+ "use_json=0;";
			// mResNlu is assigned before this check, so a missing file leaves the new config
			// stored while initSuccessed keeps its earlier value.
			if (!checkRecBin(mPath + "qvoice/localsemdlg.bin", "本地语义资源不存在!")) {
				Log.e(TAG,"本地语义资源不存在!");
				return false;
			}
			break;
		case TYPE_NLU_CLOUD:
			mResNlu = "role=semdlg;cfg=" + mPath
					+ "qvoice/cldsemdlg.v0.2.0.bin;use_bin=1;active_when_start=0;"
					+ "use_json=0;";
			if (!checkRecBin(mPath + "qvoice/cldsemdlg.v0.2.0.bin", "云端语义资源不存在!")) {
				Log.e(TAG,"云端语义资源不存在!");
				return false;
			}
			break;
		// Any other type skips the file check and passes mResNlu as left by an earlier init, null
		// if there was none.
		default:
			break;
		}
		
		boolean init = mNluEngine.init(session, mResNlu, mHandler);
		Log.d(TAG,"init:"+init);
		if (init) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e(TAG," init failed");
			return false;
		}
	}

	/**
	 * resPath serves as both the cfg value and the file checked, e.g. /data/x.bin gives
	 * role=semdlg;cfg=/data/x.bin;use_bin=1;active_when_start=0;use_json=0;. A successful init
	 * here logs nothing.
	 */
	public boolean init(long session, int type,String resPath) {
		if(session == 0){
			Log.e(TAG,"init session failed");
			return false;
		}
		switch (type) {
		case TYPE_NLU_LOCAL:
			mResNlu = "role=semdlg;cfg=" + resPath
					+ ";use_bin=1;active_when_start=0;"
					+ "use_json=0;";
			if (!checkRecBin(resPath, "本地语义资源不存在!")) {
				Log.e(TAG,"本地语义资源不存在!");
				return false;
			}
			break;
		case TYPE_NLU_CLOUD:
			mResNlu = "role=semdlg;cfg=" + resPath
					+ ";use_bin=1;active_when_start=0;"
					+ "use_json=0;";
			if (!checkRecBin(resPath, "云端语义资源不存在!")) {
				Log.e(TAG,"云端语义资源不存在!");
				return false;
			}
			break;
		default:
			break;
		}
		boolean init = mNluEngine.init(session, mResNlu, mHandler);
		if (init) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e(TAG," init failed");
			return false;
		}
	}
	
	/**
	 * params go to the engine exactly as given, with no resource file check.
	 */
	public boolean init(long session,String params) {
		if(session == 0){
			Log.e(TAG,"init session failed");
			return false;
		}
		
		boolean init = mNluEngine.init(session, params, mHandler);
		if (init) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e(TAG," init failed");
			return false;
		}
	}

	/**
	 * @Title: start
	 * @Description: 开始语义理解
	 * @param text
	 * @return boolean
	 * 
	 */
	public boolean start(String text) {
		if (initSuccessed) {
			// The text is fed even when start returns nonzero; only start's code decides the
			// result, and feed's return is ignored.
			int ret = mNluEngine.start();
			mNluEngine.feed(text.getBytes(), QEngine.FeedType.QENGINE_FEED_DATA);
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG," start failed !");
				return false;
			}
		}else {
			Log.e(TAG," engine not init !");
			return false;
		}
	}// END

	/**
	 * @Title: stop
	 * @Description: 停止语义理解
	 * @return boolean
	 * 
	 */
	public boolean stop() {
		
		// initSuccessed stays set, so start's check passes after stop without another init.
		int result = mNluEngine.reset();
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG," stop failed");
			return false;
		}
	}// END

	/**
	 * @Title: delete
	 * @Description: 删除语义理解
	 * 
	 */
	public void delete() {
		// The next getInstance then builds a new helper and engine; the listener stays set because
		// it is static.
		mNluEngine.destory();
		mCldNluHelper = null;
	}// END

	/**
	 * @method: copyRes
	 * @Description: 拷贝语义识别资源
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
			// The inner finally closes the raw stream even when copying throws; that IOException
			// reaches the outer catch, which prints it and skips unzipping and removal.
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
	 * @Description: 检测语义识别资源
	 * @param resPath
	 * @param toast
	 * @return boolean
	 */
	private boolean checkRecBin(String resPath, String toast) {
		// A missing file both shows the toast and returns false; the init callers log their own
		// message too.
		boolean isExists = true;
		if (!FileUtils.existes(resPath)) {
			isExists = false;
			ToastUtils.show(mContext, toast);
		}
		return isExists;
	}// END

}// NluHelper类END
