/*
 * Runs one HTTP GET on its own thread with the Apache client and passes the body to a
 * ResultListener as bytes. A 2xx body is reported as Done. BasicResponseHandler throws for other
 * statuses, so those and I/O failures report NetworkError, and any other Throwable reports
 * OtherError. exit() can be called from another thread; it sets a flag that suppresses later
 * callbacks and aborts the request if one exists.
 */
package unnamed;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.ResultListener.ResultCode;

public final class HttpClientGetThread extends Thread
{	
	HttpGet _httpget;
	private String _url;
	private boolean _isExit;
	private ResultListener _eventListener;	
	
	public HttpClientGetThread(String url, ResultListener eventListener)
	{
		_url = url;
		_eventListener = eventListener;
	}
		
	public final void exit()
	{
		this._isExit = true;
		try {
			if(_httpget != null)
				_httpget.abort();			
		} catch (Exception e) {	
			e.printStackTrace();
		} 
	}
	
	public final void run() {
	    try {
	    	HttpClient httpclient = new DefaultHttpClient();
	    	try {
	    		_httpget = new HttpGet(_url);	    	    
	    		BasicResponseHandler responseHandler = new BasicResponseHandler();	    	
	    		// If exit() aborted the request between its creation and this check, the thread
	    		// returns without executing it or calling back.
	    		if(_httpget.isAborted())
	    			return;
	    		String result = httpclient.execute(_httpget, responseHandler);
	    		if(result == null)
	    			result = "";	        	         
	    		
	    		if(!this._isExit)
	    			_eventListener.returnResult(this, ResultCode.Done, result.getBytes());	        	
	    		
	    	} catch(ClientProtocolException e){
	    		e.printStackTrace();
	    		if(!this._isExit)
	    			_eventListener.returnResult(this, ResultCode.NetworkError, null);
	    		
	    	}catch(IOException e){
	    		e.printStackTrace();
	    		if(!this._isExit)
	    			_eventListener.returnResult(this, ResultCode.NetworkError, null);
	    		
	    	}        
	    	finally {
	    		// When HttpClient instance is no longer needed, 
	    		// shut down the connection manager to ensure
	    		// immediate deallocation of all system resources   
	    		if(!_httpget.isAborted())
	    			httpclient.getConnectionManager().shutdown();
	    	}
	    }
	    catch(Throwable e)
	    {
	    	e.printStackTrace();
	    	if(!this._isExit)
	    		_eventListener.returnResult(this, ResultCode.OtherError,null);	        
	    }
	}
}
