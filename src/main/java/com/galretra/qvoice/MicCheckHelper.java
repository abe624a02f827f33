/*
 * Wraps four native calls from the Qvoice library behind a lazily created singleton: initHelper
 * returns a handle for a session and path, and the start, result and delete helpers each take that
 * handle.
 */
package com.galretra.qvoice;

public class MicCheckHelper {

	private static MicCheckHelper micCheckHelper = null; //单例

	static{
		// The library loads when the class is first initialised, before any native method can run.
		System.loadLibrary("Qvoice");
	}

	private native long init(long session,String path);//初始化
	private native int start(long handle);
	private native int getResult(long handle);//获取结果
	private native int delete(long handle);//删除引擎

	private MicCheckHelper(){

	}//end MicCheckHelper

	public static MicCheckHelper getInstence(){
		if(micCheckHelper == null){
			micCheckHelper = new MicCheckHelper();
		}
		return micCheckHelper;
	}//END getInstence

	public long initHelper(long session,String path){
		return init(session,path);
	}
	public int startHelper(long handle){
		return start(handle);
	}
	public int getResultHelper(long handle){
		return getResult(handle);
	}
	public int deleteHelper(long handle){
		return delete(handle);
	}
}
