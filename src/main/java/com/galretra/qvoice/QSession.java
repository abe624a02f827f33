/*
 * Holds one process-wide native session in static fields shared by every instance, plus a reader
 * thread that drains session messages. Each initSession overload builds or takes a config string,
 * calls the native init once, starts the reader, and returns the existing value on later calls.
 * The reader passes only QENGINE_ERRCODE payloads to the starting instance's callback, as strings,
 * and at most once per 10-second window. exitSession stops and joins the reader, then calls the
 * native exit. The private helpers derive device identifiers from Build fields, system services,
 * or an MD5 hash of the WLAN MAC address.
 */
package com.galretra.qvoice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Semaphore;

public class QSession {

	private final String TAG = "qtk-" + QSession.class.getSimpleName();

	/**
	 * 0 means no session is open; initSession and exitSession both test this.
	 */
	private static long session = 0;
	/**
	 * Every constructor overwrites this, so the device ID helpers use the most recently supplied
	 * Context.
	 */
	private static Context mContext;

	public abstract static class QSessionCallBack {
		public abstract void errorCode(String errorCode);
	}
	  

	public QSessionCallBack callBack = null;
	private static Thread thread = null;
	
	private static volatile boolean run = false;
	
	private static Semaphore sem = new Semaphore(1);
	
	/**
	 * Time of the last forwarded error, starting at class load. Example: errors at 3 s and 12 s
	 * after load: the first is dropped (3 s is not over 10 s), the second is forwarded and resets
	 * t1 to 12 s, so the next forwarded error must come after 22 s.
	 */
	private static long t1 = System.currentTimeMillis();
	private static long t2 = 0L;
	private static final long SHOW_TOAST_TIME = 10000L;
	
	static {
		System.loadLibrary("Qvoice");
	}
	public QSession(Context context) {
		mContext = context;
	}

	public void setQSessionCallback(QSessionCallBack cb) {
		callBack = cb;
	}
	
	private static native long init(String configs);
	private static native byte[] sessionRead(long session);
	private static native void exit(long session);
	
	/**
	 * Does nothing when no session is open; the handler argument, not the stored session, is what
	 * reaches the native exit.
	 */
	public void exitSession(long handler) {
		
		if (session != 0) {
			// The reader thread stops after its current sessionRead returns, and is joined before
			// the exit unless this call comes from it (an error callback); the thread reference is
			// then dropped.
			run = false;
			try {
				if (thread != Thread.currentThread()) {
					thread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			exit(handler);
			Log.d(TAG, "session exit:" + session);
			session = 0;
			
			thread = null;
		}
		
	}
	/**
	 * The unlocked check is a fast path; the second check inside the class lock stops two threads
	 * that both passed the first check from each calling init.
	 */
	public long initSession(String appId, String secretkey) {
		if (session != 0) {
			return session;
		}
		synchronized (QSession.class) {
			if (session == 0) {
				// The config is semicolon-separated key=value pairs, with the caller's app id and
				// secret key inserted and the fixed keys passed as written.
				String configs = "phrase=galretra;appid=" + appId
						+ ";" + "secretkey=" + secretkey + ";"
						+ "use_srvsel=1;use_cldhub=1;cache_path=/sdcard/qvoice;use_log=1;log_wav=1;timeout=3000;use_timer=1;";
				session = init(configs);
				Log.d(TAG, "session:" + session);
				
				run = true;
				thread = new Thread() {
					public void run() {
						byte[] buffer;
						while (run) {
							buffer = sessionRead(session);
							if (buffer == null) {
								continue;
							}
							
							final int type = buffer[0];
							// Only QENGINE_ERRCODE messages are handled here; every other
							// message is read and dropped.
							if (type == QEngine.QENGINE_ERRCODE) {
								// Copies the payload after the type byte; new String decodes it
								// with the platform default charset.
								final int len = buffer.length - 1;
								byte[] content = new byte[len];
								for (int i = 0; i < len; i++) {
									content[i] = buffer[i + 1];
								}
								
								if (callBack != null && content != null) {
									t2 = System.currentTimeMillis();
									//前后两次操作时间大于10s时弹出提示
									if (t2 - t1 > SHOW_TOAST_TIME) {
										callBack.errorCode(new String(content));
										t1 = System.currentTimeMillis();
									}
									
								}
							}
						}
						
					}
				};
				thread.start();
				sem.release();
			}
		}
		return session;
	}
	/**
	 * Behaves like the two-argument form, but adds host and port keys, leaves out the phrase,
	 * use_srvsel, timeout and use_timer keys, and logs every message type read.
	 */
	public long initSession(String appId, String secretkey, String ip, String port) {
		if (session != 0) {
			return session;
		}
		synchronized (QSession.class) {
			if (session == 0) {
				String configs = "appid=" + appId
						+ ";" + "secretkey=" + secretkey + ";"
						+ "use_cldhub=1;cache_path=/sdcard/qvoice;use_log=1;log_wav=1;host="+ip+";port="+port+";";
				session = init(configs);
				Log.d("qtk","ip :"+ip);
				Log.d("qtk","port :"+port);
				
				run = true;
				thread = new Thread() {
					public void run() {
						byte[] buffer;
						while (run) {
							buffer = sessionRead(session);
							if (buffer == null) {
								continue;
							}
							
							final int type = buffer[0];
							Log.d(TAG, "type:"+type);
							if (type == QEngine.QENGINE_ERRCODE) {
								final int len = buffer.length - 1;
								byte[] content = new byte[len];
								for (int i = 0; i < len; i++) {
									content[i] = buffer[i + 1];
								}
								
								if (callBack != null && content != null) {
									t2 = System.currentTimeMillis();
									//前后两次操作时间大于10s时弹出提示
									if (t2 - t1 > SHOW_TOAST_TIME) {
										callBack.errorCode(new String(content));
										t1 = System.currentTimeMillis();
									}
									
								}
							}
						}
						
					}
				};
				thread.start();
				sem.release();
			}
		}
		return session;
	}
	/**
	 * Passes the caller's config string to native init unchanged; otherwise it behaves like the
	 * other overloads.
	 */
	public long initSession(String configs) {
		if (session != 0) {
			return session;
		}
		synchronized (QSession.class) {
			if (session == 0) {
				session = init(configs);
				
				run = true;
				thread = new Thread() {
					public void run() {
						byte[] buffer;
						while (run) {
							buffer = sessionRead(session);
							if (buffer == null) {
								continue;
							}
							
							final int type = buffer[0];
							if (type == QEngine.QENGINE_ERRCODE) {
								final int len = buffer.length - 1;
								byte[] content = new byte[len];
								for (int i = 0; i < len; i++) {
									content[i] = buffer[i + 1];
								}
								
								if (callBack != null && content != null) {
									t2 = System.currentTimeMillis();
									//前后两次操作时间大于10s时弹出提示
									if (t2 - t1 > SHOW_TOAST_TIME) {
										callBack.errorCode(new String(content));
										t1 = System.currentTimeMillis();
									}
									
								}
							}
						}
						
					}
				};
				thread.start();
				sem.release();
			}
		}
		return session;
	}
	
	//获取设备id
	private static String getUserID() {
		
		// The user ID is therefore the uppercase MD5 hex of the WLAN MAC address.
		return getUniqueID();
	}
	
	@SuppressWarnings("unused")
	private static String getIMEI() {
		TelephonyManager TelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE
		return szImei;
	}
	
	private static String getPseudoUniqueID() {

		// Appends one digit per Build field, each the field's length mod 10 (a BOARD of length 12
		// contributes 2), so 13 fields after the two-character prefix give 15 characters.
		String m_szDevIDShort = "35"
		+ (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
		+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
		+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
		+ (Build.USER.length() % 10); // 13 位
		
		return m_szDevIDShort;
	}

	@SuppressWarnings("unused")
	private String getAndroidID() {
		String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return m_szAndroidID;
	}

	@SuppressWarnings("unused")
	private static String getWLANMACAddress() {
		WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		return m_szWLANMAC;
	}

	@SuppressWarnings("unused")
	private static String getBTMACAddress() {
		BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Local Bluetooth adapter
		String m_szBTMAC = m_BluetoothAdapter.getAddress();
		return m_szBTMAC;
	}

	private static String getUniqueID() {

		String m_szLongID = getWLANMACAddress();
				
		Log.d("qtk", "mac address=======:" + m_szLongID);

		MessageDigest m = null;
		
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		
		byte p_md5Data[] = m.digest();
		String m_szUniqueID = new String();
		
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking to 0..255 makes a negative byte print as two hex digits, e.g. -1 becomes ff;
			// the 16 MD5 bytes give a 32-character string.
			int b = (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper padding)
			if (b <= 0xF) {
				m_szUniqueID += "0";
			}
			// add number to string
			m_szUniqueID += Integer.toHexString(b);
		} // hex string to uppercase
		m_szUniqueID = m_szUniqueID.toUpperCase();

		return m_szUniqueID;
	}
}
