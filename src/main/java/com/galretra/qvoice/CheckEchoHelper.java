/*
 * Wraps a native handle from the Qvoice library. init creates the handle and starts a reader
 * thread that polls read and posts each non-null buffer, as the message obj, to the caller's
 * handler. start, stop and feed forward to native code with that handle, and delete ends the
 * reader before freeing the handle.
 */
package com.galretra.qvoice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class CheckEchoHelper {
	private final String TAG = "qtk-" + CheckEchoHelper.class.getSimpleName();

	static {
		System.loadLibrary("Qvoice");
	}
	
	/**
	 * Native handle; 0 means none exists, and every public call except init then returns false or
	 * does nothing.
	 */
	private long handler = 0;
	 private Message message;
	private Thread thread = null;
	private volatile boolean run = false;
	/**
	 * Starts with one permit and init adds one more. delete needs a permit to proceed and returns
	 * it when done.
	 */
	private Semaphore sem = new Semaphore(1);
	
	private native long init(String path);
	private native int start(long handle);
	private native int stop(long handle);
	private native int feed(long handle, byte data[], int size, int feedtype);
	private native byte[] read(long handle);
	private native int delete(long handle);
	
	public boolean init(String resPath, Handler ui_handler ) {
		this.handler = init(resPath);
		Log.d(TAG, "new handler:" + this.handler);
		if( this.handler == 0 ) {
			sem.release();
			return false;
		}			
		run = true;	
		thread = new Thread() {
			@Override
			public void run() {
				byte buffer[];
				// Messages carry only obj; what stays at the obtainMessage default. The loop
				// depends on read returning to notice run being cleared.
				while(run) {
					buffer= read(handler);
					if( buffer != null ) {							
						message = ui_handler.obtainMessage();
						message.obj = buffer;
						ui_handler.sendMessage(message);
					}
				}
			}
		};		
		thread.start();	
		sem.release();
		return true;
	}

	public boolean start() {
		if( handler == 0 )
			return false;	
		int ret = start(handler);
		Log.d(TAG, "start ret:" + ret);
		if( ret != 0 ) 
			return false;
		return true;
	}

	public boolean stop() {
		if( handler == 0 )
			return false;	
		int ret = stop(handler);
		Log.d(TAG, "stop ret:" + ret);
		if( ret != 0 ) 
			return false;
		return true;
	}
	
	/**
	 * Sends the whole array with the given feed type.
	 */
	public boolean feed(byte[] data, int feedType) {
		if( handler == 0 )
			return false;		
		int ret = feed(handler, data, data.length, feedType);
		Log.d(TAG, "feed ret:" + ret);
		if( ret != 0 ) 
			return false;
		return true;
	}

	public void delete() {
		if( handler == 0 )
			return;	

		// Without a free permit, delete returns without stopping anything.
		if( !sem.tryAcquire() )
			return;

		// Clearing run first lets the reader loop exit after its current read; the handle is
		// deleted once the reader has ended. Zeroing the handle makes later calls return false.
		run = false;
		try {
			thread.join();
		} catch (InterruptedException e) {		
			e.printStackTrace();
			sem.release();
			return;
		}
		delete(handler);
		thread = null;
		handler = 0;
		sem.release();
	}
}
