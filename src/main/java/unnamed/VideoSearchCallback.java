/*
 * Finishes a share or favourite for a track that had no id once the background search returns,
 * always on the UI thread. On Done the response is parsed, and the first result's id is either
 * shared or written into the track before adding it to favourites; no results give a "removed"
 * toast. NetworkError shows a toast. Both paths hide the busy animation, while any other result
 * code leaves it showing.
 */
package unnamed;

import com.google.android.gms.dynamic.YouTubeParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

final class VideoSearchCallback implements ResultListener {
	private final AppConstants.ShareAction actionType;
	private final Track videoInfo;
	
	VideoSearchCallback(AppConstants.ShareAction actionType, Track videoInfo) {
		this.actionType = actionType;
		this.videoInfo = videoInfo;
	}

	@Override
	public void returnResult(Object sender, final ResultListener.ResultCode resultCode, final byte[] data) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resultCode == ResultListener.ResultCode.Done) {
					try {
						Vector<Track> tracks = YouTubeParser.getVideoListInfo(new String(data)).getValue();
						if (tracks.size() > 0) {
							if (actionType == AppConstants.ShareAction.Share) {
								AppUtils.shareVideo(tracks.elementAt(0).id);
							} else {
								// This mutates the caller's Track, so it keeps the found id after
								// the favourite is added.
								videoInfo.id = tracks.elementAt(0).id;
								MainActivity.getInstance().addVideoToFavourite(videoInfo);
							}
						} else {
							String msg = String.format(AppUtils.getString(R.string.video_removed), videoInfo.getTitle());
							AppUtils.showMessageToast(msg);
						}
						
					}
					catch(Throwable ex) {
						ex.printStackTrace();
					}
					
					MainActivity.getInstance().hideBusyAnimation();
				}
				
				if (resultCode == ResultListener.ResultCode.NetworkError) {
					AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
					MainActivity.getInstance().hideBusyAnimation();
				}
			}
		});
	}
	

}
