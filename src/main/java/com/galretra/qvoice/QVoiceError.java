/*
 * Turns JSON error reports into log lines. errorCode pulls the "errID" and "errLevel" fields out
 * of the JSON text with JsonUtils and switches on the ID. Each known failure ID writes one
 * error-level log line. A USB-arrival notice logs at debug level. The mic-check-finished code and
 * any unknown ID log nothing. The server-allocation and network-connect failures also move
 * per-code timestamps inside an 8-second window. A separate static string, reached through
 * getErrorCode and setErrorCode, stores an error code that errorCode never reads or writes.
 */
package com.galretra.qvoice;

import android.content.Context;
import android.util.Log;

import com.galretra.utils.JsonUtils;

public class QVoiceError {
	private final static String TAG = "qtk-" + QVoiceError.class.getSimpleName();
	
	/**
	 * IDs fall into bands: 11001–11021 cover session setup and authorization, 11022–11056 engine
	 * setup and results, 11101–11114 USB and audio devices, 11201–11211 networking, and 13000 the
	 * mic check. Every value must stay a distinct compile-time constant, because errorCode uses
	 * them as switch case labels. A duplicate value would be a duplicate-label compile error.
	 */
	public final static int QTK_SESSION_PARAMS_ERR =      11001; // session层的初始化参数格式错误；
	public final static int QTK_LOG_INVALID        =      11002; // 日志初始化失败
	public final static int QTK_APPID_INVALID      =      11003; // 初始化时appid无效
	public final static int QTK_SECRETKEY_INVALID  =      11004; // 初始化时appkey无效
	public final static int QTK_USRID_INVALID      =      11005; // 初始化时usrid无效
	public final static int QTK_SRVSEL_FAILED      =      11006; // 自动分配IP失败;
	public final static int QTK_AUTH_FAILED        =      11007; // 认证失败
	public final static int QTK_OUT_TIMELIMIT      =      11021; // sdk 使用期限过期
	
	public final static int QTK_ENGINE_PARAMS_ERR      =  11022; // 参数不正确；
	public final static int QTK_ENGINE_ROLE_INVALID    =  11023; // 引擎角色无效；
	public final static int QTK_CFG_NOTSET             =  11024; // 配置文件未设置；
	public final static int QTK_CFG_NOTEXIST           =  11025; // 配置文件指定路径不存在；
	public final static int QTK_CFG_UNREADABLE         =  11026; // 配置文件读取失败；
	public final static int QTK_MIC_NOTMATCH           =  11027; // 麦克风阵列与配置不匹配;
	public final static int QTK_MIC_POS_FMTERR         =  11028; // 麦克风坐标参数格式错误；
	public final static int QTK_CFG_NEW_FAILED         =  11029; // 打开配置文件失败；
	public final static int QTK_INSTANSE_NEW_FAILED    =  11030; // 新建实例失败；
	public final static int QTK_ENGINE_CANCEL_INVALID  =  11031; // 当前引擎不支持cancel接口；
	public final static int QTK_ENGINE_SET_INVALID     =  11032; // SDK运行时参数设置失败；
	public final static int QTK_ENGINE_NOTIFY_INVALID  =  11033; // SDK引擎回调未设置；
	
	public final static int QTK_MODULE_ROLE_INVALID    =  11041; // Module类型无效；
	
	public final static int QTK_ASR_TIMEOUT            =  11051; // 识别超时；
	public final static int QTK_TTS_TIMEOUT            =  11052; // 合成超时；
	public final static int QTK_NLP_TIMEOUT            =  11053; // 语义超时；
	public final static int QTK_EVAL_TIMEOUT           =  11054; // 评测超时；
	public final static int QTK_ASR_NOT_CREDIBLE       =  11055; // 识别结果不可信；
	public final static int QTK_ENGINE_NO_RESPONSE     =  11056; // 无结果返回；
	
	public final static int QTK_USB_HOTPLUG_UNVALID    =  11101; // usb设备不支持热插拔
	public final static int QTK_USB_LEFT               =  11102; // usb阵列已拔出
	public final static int QTK_USB_OPEN_FAILED        =  11103; // 打开usb阵列失败
	public final static int QTK_USB_CLAIM_FAILED       =  11104; // 初始化usb阵列失败
	public final static int QTK_USB_UNSUPPORT          =  11105; // 不支持usb
	public final static int QTK_PLAYER_START_FAILED    =  11106; // 开始播放失败
	public final static int QTK_PLAYER_WRITE_FAILED    =  11107; // 播放写数据失败
	public final static int QTK_RECORDER_START_FAILED  =  11108; // 开始录音失败
	public final static int QTK_RECORDER_READ_FAILED   =  11109; // 录音读取数据失败
	public final static int QTK_PCM_NOT_READY          =  11110; // audio录音机未准备就绪
	public final static int QTK_PCM_START_FAILED       =  11111; // audio录音机启动失败
	public final static int QTK_PCM_READ_FAILED        =  11112; // audio录音读取数据失败
	public final static int GET_ASOUND_CARD_FAILED     =  11113; // 获取audio录音机声卡失败
	
	public final static int QTK_USB_ARRIVED            =  11114; // 已连接usb阵列
	
	public final static int QTK_HTTP_SND_FAILED             = 11201; // 发送网络数据失败；
	public final static int QTK_HTTP_RCV_FAILED             = 11202; // 接收网络数据失败；
	public final static int QTK_HTTP_CONNECT_FAILED         = 11203; // 连接网络失败；
	public final static int QTK_HTTP_AUTH_FAILED            = 11204; // 服务端验证失败；
	public final static int QTK_HTTP_RESPONSE_FMTERR        = 11205; // 服务器返回结果格式错误；
	
	public final static int QTK_NETWORK_BROKEN              = 11206; // 网络连接断开；
	public final static int QTK_DNS_PARSE_FAILED            = 11207; // DNS解析域名失败;
	public final static int QTK_SOCKET_NEW_FAILED           = 11208; // 创建SOCKET失败;
	public final static int QTK_SOCKET_ERROR                = 11209; // SOCKET通信错误；
	public final static int QTK_SOCKET_HANGUP               = 11211; // 服务器端主动关闭连接；
	
	public final static int QTK_MIC_CHECK_FINSISH           = 13000; // 麦克风检测完成
	
	/**
	 * This field is static, so one value is shared by every caller in the process. setErrorCode
	 * simply overwrites it, and it stays null until the first call.
	 */
	public static String mErrorCode;
	public static String getErrorCode() {
		return mErrorCode;
	}
	public static void setErrorCode(String errCode) {
		QVoiceError.mErrorCode = errCode;
	}
	
	/**
	 * t1 and t3 start at class-load time, so the first 8-second window is measured from when
	 * QVoiceError is first used, not from the first error. t2 and t4 only hold the latest failure
	 * time.
	 */
	private static long t1 = System.currentTimeMillis(), t2 = 0;	//连接网络失败的时间记录，间隔8s
	private static long t3 = System.currentTimeMillis(), t4 = 0;	//分配ip失败的时间记录，间隔8s
	/**
	 * This is the window length in milliseconds for the two timestamp pairs, shared by both the
	 * connect-failure and allocation-failure cases.
	 */
	private final static long SHOW_TOAST_TIME = 8000;
	
	public static void errorCode(Context context, String error) {
		// If a field is missing or not an integer, Integer.parseInt throws NumberFormatException
		// out of errorCode before the switch, so nothing is logged for that report.
		int errID = Integer.parseInt(JsonUtils.getJsonString(error, "errID"));
		int errLev = Integer.parseInt(JsonUtils.getJsonString(error, "errLevel"));
		
		switch (errID) {
		case QTK_SESSION_PARAMS_ERR:
			Log.e(TAG, "错误提示：Session初始化参数格式错误");
			break;
		case QTK_LOG_INVALID:
			Log.e(TAG, "错误提示：LOG初始化失败");
			break;
		case QTK_APPID_INVALID:
			Log.e(TAG, "错误提示：应用ID未设置");
			break;
		case QTK_SECRETKEY_INVALID:
			Log.e(TAG, "错误提示：应用秘钥未设置");
			break;
		case QTK_USRID_INVALID:
			Log.e(TAG, "错误提示：获取设备唯一标志失败");
			break;
		case QTK_SRVSEL_FAILED:
				// The window resets only once more than 8000 ms have passed since t3. Say t3 = 0:
				// a failure at 5000 ms leaves t3 at 0, and a failure at 9000 ms moves t3 to 9000,
				// so the next reset needs a failure after 17000 ms. The log line below runs on
				// every call whether or not the window reset.
				t4 = System.currentTimeMillis();
				if (t4 - t3 > SHOW_TOAST_TIME) {
					t3 = System.currentTimeMillis();	
				}
				Log.e(TAG, "错误提示：自动分配IP失败");
			break;
		case QTK_AUTH_FAILED:
			Log.e(TAG, "错误提示：验证失败");
			break;
			
		// The Session message text is shared by QTK_SESSION_PARAMS_ERR and QTK_ENGINE_PARAMS_ERR,
		// so the log line alone cannot tell the two codes apart.
		case QTK_OUT_TIMELIMIT:
			Log.e(TAG, "错误提示：SDK使用期限过期");
			break;
		case QTK_ENGINE_PARAMS_ERR:
			Log.e(TAG, "错误提示：Session初始化参数格式错误");
			break;
		case QTK_ENGINE_ROLE_INVALID:
			Log.e(TAG, "错误提示：SDK引擎类型无效或未设置");
			break;
		case QTK_CFG_NOTSET:
			Log.e(TAG, "错误提示：配置文件未设置");
			break;
		case QTK_CFG_NOTEXIST:
			Log.e(TAG, "错误提示：配置文件指定路径不存在");
			break;
		case QTK_CFG_UNREADABLE:
			Log.e(TAG, "错误提示：读取配置文件失败");
			break;
		case QTK_MIC_NOTMATCH:
			Log.e(TAG, "错误提示：麦克风阵列与配置不匹配");
			break;
		case QTK_MIC_POS_FMTERR:
			Log.e(TAG, "错误提示：麦克风坐标参数错误");
			break;
		case QTK_CFG_NEW_FAILED:
			Log.e(TAG, "错误提示：打开配置文件失败");
			break;
		case QTK_INSTANSE_NEW_FAILED:
			Log.e(TAG, "错误提示：创建SDK引擎实例失败");
			break;
		case QTK_ENGINE_CANCEL_INVALID:
			Log.e(TAG, "错误提示：当前引擎不支持cancel接口");
			break;
		case QTK_ENGINE_SET_INVALID:
			Log.e(TAG, "错误提示：SDK运行时参数设置失败");
			break;
		case QTK_ENGINE_NOTIFY_INVALID:
			Log.e(TAG, "错误提示：SDK引擎回调未设置");
			break;
		case QTK_MODULE_ROLE_INVALID:
			Log.e(TAG, "错误提示：Module类型无效");
			break;
		case QTK_ASR_TIMEOUT:
			Log.e(TAG, "错误提示：云端识别请求超时");
			break;
		case QTK_TTS_TIMEOUT:
			Log.e(TAG, "错误提示：云端合成请求超时");
			break;
		case QTK_NLP_TIMEOUT:
			Log.e(TAG, "错误提示：云端语义请求超时");
			break;
		case QTK_EVAL_TIMEOUT:
			Log.e(TAG, "错误提示：云端评测请求超时");
			break;
		case QTK_ASR_NOT_CREDIBLE:
			Log.e(TAG, "错误提示：识别结果未达到最低置信度要求");
			break;
		case QTK_ENGINE_NO_RESPONSE:
			Log.e(TAG, "错误提示：无结果返回");
			break;
		// This code is handled but logs nothing, so it behaves like an unknown ID.
		case QTK_MIC_CHECK_FINSISH:
			break;
		case QTK_USB_HOTPLUG_UNVALID:
			Log.e(TAG, "错误提示：USB设备不支持热插拔");
			break;
		case QTK_USB_LEFT:
			Log.e(TAG, "错误提示：USB阵列已拔出");
			break;
		case QTK_USB_OPEN_FAILED:
			Log.e(TAG, "错误提示：打开USB阵列失败");
			break;
		case QTK_USB_CLAIM_FAILED:
			Log.e(TAG, "错误提示：初始化USB阵列失败");
			break;
		case QTK_USB_UNSUPPORT:
			Log.e(TAG, "错误提示：不支持USB");
			break;
		case QTK_PLAYER_START_FAILED:
			Log.e(TAG, "错误提示：开始播放失败");
			break;
		case QTK_PLAYER_WRITE_FAILED:
			Log.e(TAG, "错误提示：播放写数据失败");
			break;
		case QTK_RECORDER_START_FAILED:
			Log.e(TAG, "错误提示：开始录音失败");
			break;
		case QTK_RECORDER_READ_FAILED:
			Log.e(TAG, "错误提示：录音读取数据失败");
			break;
		case QTK_HTTP_SND_FAILED:
			Log.e(TAG, "错误提示：发送网络数据失败");
			break;
		case QTK_HTTP_RCV_FAILED:
			Log.e(TAG, "错误提示：接收网络数据失败");
			break;
		case QTK_HTTP_CONNECT_FAILED:
			// This works like the allocation-failure case but uses its own pair, t1 and t2, so the
			// two windows never affect each other.
			t2 = System.currentTimeMillis();
			if (t2 - t1 > SHOW_TOAST_TIME) {
				t1 = System.currentTimeMillis();	
			}
			Log.e(TAG, "错误提示：连接网络失败");
			break;
		case QTK_HTTP_AUTH_FAILED:
			Log.e(TAG, "错误提示：服务端验证失败");
			break;
		case QTK_HTTP_RESPONSE_FMTERR:
			Log.e(TAG, "错误提示：服务器返回结果格式错误");
			break;
		case QTK_NETWORK_BROKEN:
			Log.e(TAG, "错误提示：网络连接断开");
			break;
		case QTK_DNS_PARSE_FAILED:
			Log.e(TAG, "错误提示：DNS解析失败");
			break;
		case QTK_SOCKET_NEW_FAILED:
			Log.e(TAG, "错误提示：创建SOCKET失败");
			break;
		case QTK_SOCKET_ERROR:
			Log.e(TAG, "错误提示：SOCKET通信错误");
			break;
		case QTK_SOCKET_HANGUP:
			Log.e(TAG, "错误提示：服务器端主动关闭连接");
			break;
		case QTK_PCM_NOT_READY:
			Log.e(TAG, "错误提示：audio录音机未准备就绪");
			break;
		case QTK_PCM_START_FAILED:
			Log.e(TAG, "错误提示：audio录音机启动失败");
			break;
		case QTK_PCM_READ_FAILED:
			Log.e(TAG, "错误提示：audio录音读取数据失败");
			break;
		case GET_ASOUND_CARD_FAILED:
			Log.e(TAG, "错误提示：获取audio录音机声卡失败");
			break;
		// This is the only case logged at debug level rather than error level.
		case QTK_USB_ARRIVED:
			Log.d(TAG, "提示：USB阵列已连接");
			break;
		// Any ID that matches no constant, including IDs from a newer native layer, is ignored
		// silently. A new code needs both a constant and a case here to appear in the log.
		default:
			break;
		}
		
	}
	
}
