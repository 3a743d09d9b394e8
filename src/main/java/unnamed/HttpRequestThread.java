/*
 * Fetches a URL on its own thread through HttpURLConnection, optionally adding request headers,
 * and passes the body bytes to a ResultListener. A 404 or an unknown host reports NetworkError.
 * For other statuses of 400 and above, getInputStream throws, which ends in OtherError. exit()
 * disconnects and suppresses the Done and OtherError callbacks, while the 404 and unknown-host
 * paths report regardless.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NameValuePair;

import unnamed.ResultListener.ResultCode;

public final class HttpRequestThread extends Thread
{
	private String _url;
	private ResultListener _eventListener;
	private HttpURLConnection _connection;
	public List<NameValuePair> mHeaders;
	private boolean _isExit;
	
	/**
	 * Not read here; because the listener receives this thread as the sender, it can get back
	 * whatever a caller stored.
	 */
	public Object dataContext;
	
	public HttpRequestThread(String url, ResultListener eventListener, List<NameValuePair> headers)
	{
		_url = url;
		_eventListener = eventListener;
		mHeaders = headers;
	}
	
	public HttpRequestThread(String url, ResultListener eventListener)
	{
		_url = url;
		_eventListener = eventListener;
	}
	
	public final void exit()
	{
		this._isExit = true;
		try {
			if(_connection != null)
				_connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public final void run()
	{
		try
		{
			URL url = new URL(_url);
			_connection = (HttpURLConnection) url.openConnection();
			// 1000 * 20 = 20000 ms allowed to establish the connection.
			_connection.setConnectTimeout(1000 * 20);
			
			if(mHeaders != null)
			{
				// Headers go in before connect(), because HttpURLConnection rejects
				// setRequestProperty once connected.
				for(int i = 0; i < mHeaders.size(); i++)
				{
					_connection.setRequestProperty(mHeaders.get(i).getName(), mHeaders.get(i).getValue());								
				}
			}
			
			_connection.connect();					
			
			// check if resource available				
			if(_connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				_eventListener.returnResult(this, ResultCode.NetworkError, null);					
			}
			else
			{
				byte[] buffer = StreamUtils.readBytes(_connection.getInputStream());				
				_connection.disconnect();
				if(!this._isExit)
				{
					_eventListener.returnResult(this, ResultCode.Done, buffer);
				}
				else
					System.out.println("exit without");
			}					
		}
		catch (UnknownHostException e)
		{			
			_eventListener.returnResult(this, ResultCode.NetworkError, null);			
		}
		catch (Exception e)
		{
			if(!this._isExit)
				_eventListener.returnResult(this, ResultCode.OtherError, null);
		}
		finally
		{			
			try {
				if(_connection != null)
					_connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	
}
