package unnamed;

import android.app.AlertDialog;
import android.util.Log;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class FileUploader {
	private String _data;
	private String _url;
	private int serverResponseCode = 0;
	HttpURLConnection _conn = null;
	
	public AlertDialog mDialog;
	
	public FileUploader(String data, String url) {
		_data = data;
		_url = url;
	}
	
	public void startUploadFile() {
		new Thread(new Runnable() {
            public void run() {
                uploadFile();
            }
        }).start();
	}
	
	public int uploadFile() {
		try {
			String encodeValue = URLEncoder.encode(MainActivity.getInstance().getString(R.string.app_name_1) + _url);
			
			String apiUrl = String.format(AppManager.getConfig().sendAdsUrlApiToServer,
										  encodeValue,
										  AppUtils.getSharedPrefValue(AppConstants.NUMOFPLAYS, 0),
										  AppUtils.getSharedPrefValue(AppConstants.TOTALTIME, 0),
										  AppManager.getStartedTime(),
										  MainActivity.getInstance().getAndroidId());
			
			URL url = new URL(apiUrl);
			_conn = (HttpURLConnection) url.openConnection();
			_conn.setDoInput(true);
			_conn.setDoOutput(true);
			_conn.setUseCaches(false);
			_conn.setChunkedStreamingMode(1024);
			_conn.setRequestMethod("POST");
			_conn.setRequestProperty("Connection", "Keep-Alive");
			_conn.setRequestProperty( "ENCTYPE", "multipart/form-data" );
			_conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

			DataOutputStream output = new DataOutputStream(_conn.getOutputStream());
			output.writeBytes("--" + "*****" + "\r\n");
			output.writeBytes("Content-Disposition: form-data; name=\"\";filename=\"\"" + "\r\n");
			output.writeBytes("\r\n");
			output.write(_data.getBytes());
			output.writeBytes("\r\n");
			output.writeBytes("--" + "*****" + "--" + "\r\n");
			serverResponseCode = _conn.getResponseCode();

			Log.i("uploadFile", "HTTP Response is : "
					+ _conn.getResponseMessage() + ": " + serverResponseCode);
			output.flush();
			output.close();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		if (_conn != null) {
			_conn.disconnect();
		}

		return serverResponseCode;
	}
}
