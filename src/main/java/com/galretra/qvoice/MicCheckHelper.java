package com.galretra.qvoice;

/**
 * Thin wrapper over the native Qvoice library; handles returned by initHelper are passed back
 * unchanged to the other calls.
 */
public class MicCheckHelper {

	private static MicCheckHelper testHelper = null; //单例

	static{
		// The native library is loaded once when the class is first used, before any native method
		// can be called.
		System.loadLibrary("Qvoice");
	}

	private native long init(long qCclInit,String path);//初始化
	private native int start(long mc);
	private native int getResult(long mc);//获取结果
	private native int delete(long mc);//删除引擎

	private MicCheckHelper(){

	}//end MicCheckHelper

	/**
	 * Lazy singleton with no locking, so concurrent first calls can create two instances.
	 */
	public static MicCheckHelper getInstence(){
		if(testHelper == null){
			testHelper = new MicCheckHelper();
		}
		return testHelper;
	}//END getInstence

	public long initHelper(long qCclInit,String path){
		return init(qCclInit,path);
	}
	public int startHelper(long mc2){
		return start(mc2);
	}
	public int getResultHelper(long mc2){
		return getResult(mc2);
	}
	public int deleteHelper(long mc2){
		return delete(mc2);
	}
}
