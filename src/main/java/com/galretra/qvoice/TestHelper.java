/*
 * Singleton wrapper that loads the Qvoice native library and exposes its init, start, getResult
 * and delete natives through public methods that pass their arguments straight through.
 */
package com.galretra.qvoice;

public class TestHelper{
    static {
        System.loadLibrary("Qvoice");
    }
    
    private native  long init(long session,String param);
    
    private native  int start(long handle);
    
    private native int getResult(long handle);
    
    private native int delete(long handle);
    
    private static TestHelper testHelper;
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * private constructor makes this the only way to get one.
     */
    public static TestHelper getInstence(){
    	if(testHelper==null){
    		testHelper=new TestHelper();
    	}
    	return testHelper;
    }
    private TestHelper(){
    	
    }
    public long initHelper(long session,String param){
    	return init(session, param);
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
