/*
 * Wraps one native speech engine handle, created from a session value, and a reader thread that
 * pulls messages from the engine and posts them to an Android Handler. Callers run init first;
 * until a handle exists, start, feed, reset, set and setXbnf return -1, and afterwards they pass
 * straight to the native calls. Each message read is a byte array whose first byte becomes
 * Message.what (a QENGINE_* code) and whose remaining bytes become Message.obj. A one-permit
 * semaphore keeps init and destory from overlapping: a call that fails tryAcquire returns at once
 * instead of waiting.
 */
package com.galretra.qvoice;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class QEngine {
	
	/**
	 * Selects whether feed passes isLast 0 (more audio follows) or 1 (final chunk).
	 */
	public enum FeedType {
		QENGINE_FEED_DATA, QENGINE_FEED_END
	};
	
	private final String TAG = "qtk-"+QEngine.class.getSimpleName();
	
	private static QSession session = null;
	
	/**
	 * Native engine handle; 0 means no engine exists, and most calls then return -1 or false.
	 */
	private long handler = 0;
	private Thread thread = null;
	/**
	 * Volatile so the reader thread sees destory's write to false without locking.
	 */
	private volatile boolean run = false;
	
	/**
	 * Codes carried in the first byte of each engine buffer; they arrive as Message.what values,
	 * so the receiving handler switches on these.
	 */
	public static final int QENGINE_SPEECH_START = 0;
	public static final int QENGINE_SPEECH_OGG_DATA = 1;
	public static final int QENGINE_SPEECH_PCM_DATA = 2;
	public static final int QENGINE_SPEECH_END = 3;
	public static final int QENGINE_AEC_WAKE = 4;
	public static final int QENGINE_AEC_DIRECTION = 5;
	public static final int QENGINE_AEC_WAKE_INFO = 6;
	public static final int QENGINE_AEC_SLEEP = 7;
	public static final int QENGINE_AEC_CANCEL = 8;
	public static final int QENGINE_AEC_CANCEL_DATA = 9;
	public static final int QENGINE_AEC_WAKE_ONESHOT = 10;
	public static final int QENGINE_AEC_WAKE_NORMAL = 11;
	public static final int QENGINE_AEC_THETA_HINT = 12;
	public static final int QENGINE_AEC_THETA_BF_BG = 13;
	public static final int QENGINE_AEC_THETA_BG = 14;
	public static final int QENGINE_ASR_DATA = 20;
	public static final int QENGINE_ASR_HINT = 21;
	public static final int QENGINE_ASR_HOTWORDS = 22;
	public static final int QENGINE_TTS_START = 30;
	public static final int QENGINE_TTS_DATA = 31;
	public static final int QENGINE_TTS_END = 32;
	public static final int QENGINE_SEMDLG_DATA = 40;
	public static final int QENGINE_SEMDLG_NOREP = 41;
	public static final int QENGINE_EVAL_DATA = 50;
	public static final int QENGINE_NO_RESPONSE = 60;
	public static final int QENGINE_SOURCE_AUDIO = 61;
	public static final int QENGINE_AUDIO_LEFT = 70;
	public static final int QENGINE_AUDIO_ARRIVE = 71;
	public static final int QENGINE_AUDIO_ERROR = 72;
	public static final int QENGINE_FACTORY_MIC_NULL = 73;
	public static final int QENGINE_FACTORY_MIC_EQUAL = 74;
	public static final int QENGINE_FACTORY_MIC_MAX = 75;
	public static final int QENGINE_FACTORY_MIC_CORR = 76;
	public static final int QENGINE_FACTORY_MIC_ENERGY = 77;
	public static final int QENGINE_FACTORY_AEC_NULL = 78;
	public static final int QENGINE_FACTORY_AEC_EQUAL = 79;
	public static final int QENGINE_FACTORY_AEC_MAX = 80;
	public static final int QENGINE_FACTORY_AEC_CORR = 81;
	public static final int QENGINE_FACTORY_AEC_ENERGY = 82;
	public static final int QENGINE_ERRCODE = 100;
	
	private Semaphore sem = new Semaphore(1);
	
	private native int init(String config);
	private native long newEngine(long session, String res);
	private native int startEngine(long handler);
	private native int feedEngine(long handler, byte[] data, int bytes, int isLast);
	private native int setEngine(long handler, String params);
	private native int setXbnfEngine(long handler, String xbnf);
	private native int cancelEngine(long handler);
	private native int resetEngine(long handler);
	private native int deleteEngine(long handler);
	private native byte[] readEngine(long handler);
	
	static {
		System.loadLibrary("Qvoice");
		session = null;
	}
	
	/**
	 * Returns true without creating anything if an engine already exists, and false for a zero
	 * session, a failed native create, or a semaphore held by another init or destory.
	 */
	public boolean init(final long session, final String res, final Handler ui_handler) {
		if (session == 0) {
			return false;
		}
		if (handler != 0) {
			return true;
		}
		if (!sem.tryAcquire()) {
			return false;
		}
		handler = newEngine(session, res);
		Log.d(TAG, "new handler:" + handler);
		if (handler == 0) {
			sem.release();
			return false;
		}
		
		run = true;
		thread = new Thread() {
			@Override
			public void run() {
				while (run) {
					// A null read is skipped, and run is rechecked on every pass so destory can
					// end the loop.
					byte[] buffer = readEngine(handler);
					if (buffer == null) {
						continue;
					}
					
					// first byte is the message type, the rest is the payload
					final int type = buffer[0];
					// Example: a 4-byte buffer {31, a, b, c} gives what 31 (QENGINE_TTS_DATA) and
					// a 3-byte content.
					final int len = buffer.length - 1;
					byte[] content = new byte[len];
					for (int i = 0; i < len; i++) {
						content[i] = buffer[i + 1];
					}

					// Each message gets its own copied array, so later reads cannot overwrite a
					// payload the handler has not processed yet.
					ui_handler.obtainMessage(type, content).sendToTarget();
				}
			}
		};
		thread.start();
		sem.release();
		return true;
	}
	
	public int start() {
		if (handler == 0) {
			return -1;
		}
		
		return startEngine(handler);
	}
	
	/**
	 * FEED_DATA reads data.length, so data must be non-null; FEED_END accepts null and then sends
	 * zero bytes with isLast 1 to close the stream.
	 */
	public int feed(byte[] data, FeedType ftype) {
		int ret = -1;
		
		if (handler == 0) {
			return ret;
		}
		switch (ftype) {
		case QENGINE_FEED_DATA:
			ret = feedEngine(handler, data, data.length, 0);
			break;
		case QENGINE_FEED_END:
			if (data == null) {
				ret = feedEngine(handler, null, 0, 1);
			} else {
				ret = feedEngine(handler, data, data.length, 1);
			}
			break;
		default:
			break;
		}
		
		return ret;
	}
	
	public int reset() {
		if (handler == 0) {
			return -1;
		}
		
		return resetEngine(handler);
	}
	
	public int set(String params) {
		if (handler == 0) {
			return -1;
		}
		
		return setEngine(handler, params);
	}
	
	public int setXbnf(String xbnf) {
		if (handler == 0) {
			return -1;
		}
		
		return setXbnfEngine(handler, xbnf);
	}
	
	/**
	 * A native result of 0 means success; any other value is logged and reported as false.
	 */
	public boolean cancelEngine() {
		
		int ret = cancelEngine(handler);
		if (ret == 0) {
			return true;
		} else {
			Log.e(TAG, "cancel engine failed");
			return false;
		}
	}
	
	public void destory() {
		if (handler == 0) {
			return;
		}
		if (!sem.tryAcquire()) {
			return;
		}
		// The reader thread is stopped and joined before the native delete, so no read runs on a
		// deleted engine.
		run = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			sem.release();
			return;
		}
		deleteEngine(handler);
		thread = null;
		
		// Clearing the handle lets a later init create a new engine.
		handler = 0;
		sem.release();
	}
}
