/*
 * Wraps a native voiceprint library with two independent sessions: a register session, which can
 * also write, query and delete users, and a recognition session. Each session is a native handle,
 * where 0 means none. Each init creates its session and starts a thread that keeps reading results
 * from the native side. That thread posts each result to the caller's Handler as a Message whose
 * what is the first byte and whose obj is the remaining bytes. Without a session, the start, feed,
 * write, query and delete calls return -1 or do nothing. Both sessions are created and read
 * through the register natives, and each delete stops its reader thread before freeing the
 * session.
 */
package com.galretra.qvoice;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class QVoicePrintRec {
	private final String TAG = "qtk-"+QVoicePrint.class.getSimpleName();

	public static final int QVOIVE_PRINT_RESULT = 0;
	public static final int QVOIVE_PRINT_ADD = 1;
	public static final int QVOIVE_PRINT_QUERY = 2;
	public static final int QVOIVE_PRINT_DELETE = 3;

	/**
	 * Native register session; 0 means none, and every public register method checks it before
	 * making a native call.
	 */
	private long registerHandler = 0;
	private long recHandler = 0;
	private Thread registerThread = null;
	private Thread recThread = null;
	/**
	 * Volatile, so the reader thread sees the false written by registerDelete on another thread
	 * and leaves its loop.
	 */
	private volatile boolean registerRun = false;
	private volatile boolean recRun = false;
	/**
	 * Each semaphore has one permit, and init and delete take it with tryAcquire. A call that
	 * overlaps another init or delete on the same session therefore returns false or does nothing
	 * instead of waiting.
	 */
	private Semaphore registerSem = new Semaphore(1);
	private Semaphore recSem = new Semaphore(1);
	/**
	 * A DATA feed passes end flag 0 to the native feed, and an END feed passes 1.
	 */
	public enum FeedType {
		QENGINE_FEED_DATA,
		QENGINE_FEED_END,
	};
	static {
		// Loads the vprint native library when the class is first initialised, so every native
		// method below is bound before it is used.
		System.loadLibrary("vprint");
	}

	private native long registerNew(String resConfig);
	private native void registerDelete(long session);
	private native int registerStart(long session);
	private native void registerReset(long session);
	private native int registerFeed(long session, byte[] data, int len, int end);
	private native int registerWrite(long session, String pAppend);
	private native int registerQuery(long session, String pAppend);
	private native int registerDeleteUser(long session, String pAppend);
	private native int registerDeleteAllUser(long session);
	private native byte[] registerRead(long session);

	/**
	 * Returns true at once if a session already exists. Otherwise it returns false when the permit
	 * is taken or registerNew yields 0, and true once the reader thread is running.
	 */
	public boolean registerInit(String resConfig, final Handler ui_handler) {

		if (registerHandler != 0) {
			return true;
		}


		if(!registerSem.tryAcquire()) {
			return false;
		}

		registerHandler = registerNew(resConfig);
		Log.d(TAG, "new register handler:" + registerHandler);
		if (registerHandler == 0) {
			registerSem.release();
			return false;
		}

		registerRun = true;
		registerThread = new Thread() {
			public void run() {
				while (registerRun) {
					// A null read makes the loop poll again straight away, re-checking registerRun
					// each time.
					byte[] read  = registerRead(registerHandler);
					if (read == null) {
						continue;
					}

					// first byte is the message type, the rest is the payload
					int type = read[0];

					// Copies bytes 1 onward, so a 5-byte read gives type read[0] and a 4-byte
					// payload, and a 1-byte read gives an empty payload.
					byte[] out = new byte[read.length-1];
					for(int i = 0; i < out.length; i++) {
						out[i] = read[1+i];
					}
					// The message is handled on the Handler's own looper thread, not on this
					// reader thread.
					ui_handler.obtainMessage(type, out).sendToTarget();
				}
			}
		};
		registerThread.start();
		// The permit is held until the thread has started, so registerDelete cannot run between
		// session creation and thread start.
		registerSem.release();


		return true;
	}
	public int registerStart() {
		if (registerHandler == 0) {
			return -1;
		}

		return registerStart(registerHandler);
	}

	/**
	 * A DATA feed reads data.length, so data must be non-null. An END feed accepts null and then
	 * sends length 0 with the end flag set.
	 */
	public int registerFeed(byte[] data, FeedType feedType) {
		if (registerHandler == 0) {
			return -1;
		}

		int ret = -1;
		switch (feedType) {
			case QENGINE_FEED_DATA:
				ret = registerFeed(registerHandler, data, data.length, 0);
				break;
			case QENGINE_FEED_END:
				if (data == null) {
					ret = registerFeed(registerHandler, null, 0, 1);
				} else {
					ret = registerFeed(registerHandler, data, data.length, 1);
				}
				break;
		}

		return ret;
	}

	public void registerReset() {
		if (registerHandler != 0) {
			registerReset(registerHandler);
		}
	}

	public int registerWrite(String pAppend) {
		if (registerHandler == 0) {
			return -1;
		}

		return registerWrite(registerHandler, pAppend);
	}

	public int registerQuery(String pAppend) {
		if (registerHandler == 0) {
			return -1;
		}

		return registerQuery(registerHandler, pAppend);
	}
	/*删除某个用户*/
	public int registerDeleteUser(String pAppend){
		if (registerHandler == 0) {
			return -1;
		}

		return registerDeleteUser(registerHandler, pAppend);
	}

	/*删除所有用户*/
	public int registerDeleteAllUser(String pAppend){
		if (registerHandler == 0) {
			return -1;
		}

		return registerDeleteAllUser(registerHandler);
	}

	/**
	 * If the join is interrupted, the permit is released and registerHandler stays set. The
	 * session and thread then remain, and delete can be called again.
	 */
	public void registerDelete() {
		if (registerHandler == 0) {
			return;
		}

		if(!registerSem.tryAcquire()) {
			return;
		}

		// The reader thread exits only after its current registerRead returns and the loop
		// re-checks this flag, which is what the join below waits for.
		registerRun = false;

		try {
			// The reader thread is joined before the native session is deleted, so no registerRead
			// runs on a deleted session.
			registerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			registerSem.release();
			return;

		}
		registerDelete(registerHandler);
		registerThread = null;

		// Once this is back at 0, later register calls return -1 and registerInit will create a
		// new session.
		registerHandler = 0;
		registerSem.release();
	}

	private native long recognitionNew(String resConfig);
	private native void recognitionDelete(long session);
	private native int recognitionStart(long session);
	private native void recognitionReset(long session);
	private native int recognitionFeed(long session);
	private native byte[] recognitionRead(long session);

	/**
	 * Follows the same steps as registerInit but uses recHandler, recRun, recSem and recThread, so
	 * the two sessions and their reader threads are independent. The session itself is created
	 * with registerNew.
	 */
	public boolean recognitionInit(String resConfig, final Handler ui_handler) {

		if (recHandler != 0) {
			return true;
		}


		if(!recSem.tryAcquire()) {
			return false;
		}

		recHandler = registerNew(resConfig);
		Log.d(TAG, "new register handler:" + recHandler);
		if (recHandler == 0) {
			recSem.release();
			return false;
		}

		recRun = true;
		recThread = new Thread() {
			public void run() {
				while (recRun) {
					// Results for the recognition session come through registerRead and reach the
					// Handler in the same type-plus-payload form.
					byte[] read  = registerRead(recHandler);
					if (read == null) {
						continue;
					}

					// first byte is the message type, the rest is the payload
					int type = read[0];

					byte[] out = new byte[read.length-1];
					for(int i = 0; i < out.length; i++) {
						out[i] = read[1+i];
					}
					ui_handler.obtainMessage(type, out).sendToTarget();
				}
			}
		};
		recThread.start();
		recSem.release();


		return true;
	}
	/**
	 * Start, feed and reset for recognition run the register natives on the recognition session,
	 * recHandler.
	 */
	public int recognitionStart() {
		if (recHandler == 0) {
			return -1;
		}

		return registerStart(recHandler);
	}
	/**
	 * Applies the same null and length rules as registerFeed, but to recHandler.
	 */
	public int recognitionFeed(byte[] data, FeedType feedType) {
		if (recHandler == 0) {
			return -1;
		}

		int ret = -1;
		switch (feedType) {
			case QENGINE_FEED_DATA:
				ret = registerFeed(recHandler, data, data.length, 0);
				break;
			case QENGINE_FEED_END:
				if (data == null) {
					ret = registerFeed(recHandler, null, 0, 1);
				} else {
					ret = registerFeed(recHandler, data, data.length, 1);
				}
				break;
		}

		return ret;
	}
	public void recognitionReset() {
		if (recHandler != 0) {
			registerReset(recHandler);
		}
	}
	public void recognitionDelete() {
		if (recHandler == 0) {
			return;
		}

		if(!recSem.tryAcquire()) {
			return;
		}

		// Interrupts are handled as in registerDelete: on InterruptedException recHandler stays
		// set and the call can be retried.
		recRun = false;

		try {
			recThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			recSem.release();
			return;

		}
		// Uses registerDelete on the recognition session, following the same join-then-delete
		// order as registerDelete.
		registerDelete(recHandler);
		recThread = null;

		recHandler = 0;
		recSem.release();
	}
}
