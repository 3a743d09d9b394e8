/*
 * Backs a list for the video player: row 0 is the current video's info panel, row 1 is a "related
 * videos" header, and rows from 2 onward are related videos. A null last related entry stands for
 * a footer shown as loading or load-more. The setDataSource overloads swap the video, the channel
 * or the related list and then refresh the view; the info panel is rebuilt and rebound with both
 * video and channel data each time row 0 is drawn.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

import unnamed.AppConstants.ListType;

public final class VideoDetailAdapter extends BaseAdapter
{
	private ChannelInfo _channelInfo;
	private Track _videoInfo;
	private Vector<Track> _relatedVideos = new Vector<Track>();
	private View _infoView;
	public boolean mIsNetworkError;
	/**
	 * One listener is shared by all related-video rows; AppManager locates the video from the
	 * clicked view.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@SuppressLint("NewApi")
		@Override
		public final void onClick(View v)
		{
			AppManager.showVideoMenu(v, ListType.Normal, null, false);
		}
	};

	public VideoDetailAdapter(Track video, Vector<Track> relatedVideos)
	{
		_videoInfo = video;
		_relatedVideos = relatedVideos;
	}

	public final void setDataSource(ChannelInfo channelInfo)
	{
		_channelInfo = channelInfo;
		notifyDataSetChanged();
	}

	public final void setDataSource(Track video)
	{
		_videoInfo = video;
		notifyDataSetChanged();
	}

	public final void setDataSource(Track video, Vector<Track> relatedVideos)
	{
		_videoInfo = video;
		_relatedVideos = relatedVideos;

		notifyDataSetChanged();
	}

	public final void setDataSource(Vector<Track> relatedVideos)
	{
		_relatedVideos = relatedVideos;
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		if (position == 0)
		{
			// video info
			_infoView = createInfoView();
			bindVideoInfo();
			bindChannelInfo();

			convertView = _infoView;
		}
		else if (position == 1)
		{// related videos header
			convertView = inflater.inflate(R.layout.header_related_videos_view, null);
		}
		else if (position - 1 == _relatedVideos.size() && _relatedVideos.lastElement() == null)
		{// loading view
			if (!mIsNetworkError)
			{
				convertView = inflater.inflate(R.layout.row_row_loading_view, null);
			}
			else
				convertView = inflater.inflate(R.layout.row_row_load_more, null);
		}
		else
		{
			// Related rows are offset by 2, so position 2 shows element 0.
			convertView = AppUtils.getVideoView(convertView, _relatedVideos.get(position - 2), onClickListener, ListType.Normal, null);
		}

		return convertView;
	}

	@Override
	public final int getCount()
	{
		// Two fixed rows precede the related videos, so an empty list still yields the info panel
		// and the header.
		return _relatedVideos.size() + 2;
	}

	@Override
	public final Object getItem(int position)
	{
		// Rows 0 and 1 return null; the footer row also yields null because its element is null.
		if (position - 2 >= 0 && _relatedVideos.size() > position - 2)
			return _relatedVideos.elementAt(position - 2);
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	private View createInfoView()
	{
		return MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_video_info_view, null);
	}

	private void bindVideoInfo()
	{
		if (_infoView != null)
		{
			TextView txtTitle = (TextView) _infoView.findViewById(R.id.text_view_player_title);
			ViewGroup layoutDetails = (ViewGroup) _infoView.findViewById(R.id.layout_details);
			// With no video set, the title and details are left as inflated.
			if (_videoInfo != null)
			{
				txtTitle.setText(_videoInfo.title);
				ImageView imgThumb = (ImageView) _infoView.findViewById(R.id.image_view_player_thumb);
				if (!AppUtils.isNullOrEmpty(_videoInfo.thumbnailUrl))
					UrlImageLoader.getInstance().displayImage(_videoInfo.thumbnailUrl, imgThumb);
				TextView txtNumLikes = (TextView) _infoView.findViewById(R.id.text_view_num_likes);
				txtNumLikes.setText(AppUtils.getDisplayLikes(_videoInfo.numLikes));
				// Zero counts hide their labels rather than showing 0.
				txtNumLikes.setVisibility(_videoInfo.numLikes == 0 ? View.GONE : View.VISIBLE);
				TextView txtNumDislikes = (TextView) _infoView.findViewById(R.id.text_view_num_dislikes);
				txtNumDislikes.setText(AppUtils.getDisplayDislikes(_videoInfo.numDislikes));
				txtNumDislikes.setVisibility(_videoInfo.numDislikes == 0 ? View.GONE : View.VISIBLE);
				TextView txtNumPlays = (TextView) _infoView.findViewById(R.id.text_view_num_plays);
				txtNumPlays.setText(AppUtils.getDisplayViews(_videoInfo.totalView));
				txtNumPlays.setVisibility(_videoInfo.totalView == 0 ? View.GONE : View.VISIBLE);
				TextView txtPublishedDate = (TextView) _infoView.findViewById(R.id.text_view_published_date);
				txtPublishedDate.setText(_videoInfo.publishedDate);
				((TextView) _infoView.findViewById(R.id.text_view_player_author)).setText(_videoInfo.authorName);
				layoutDetails.setVisibility(View.VISIBLE);

			}
		}
	}

	private void bindChannelInfo()
	{
		if (_infoView != null)
		{
			if (_channelInfo != null)
			{
				TextView txtSubscribers = (TextView) _infoView.findViewById(R.id.user_profile_subscribers_num);
				// The plural is used only when the count is greater than one: 1 gives "1
				// subscriber" and 2 gives "2 subscribers".
				String subscriber = _channelInfo.numSubscribers > 1 ? " subscribers" : " subscriber";
				txtSubscribers.setText(AppUtils.formatNumber(_channelInfo.numSubscribers) + subscriber);
				ImageView artistProfileThumb = ((ImageView) _infoView.findViewById(R.id.artist_profile_thumb));
				UrlImageLoader.getInstance().displayImage(_channelInfo.thumbUrl, artistProfileThumb);

				ViewGroup layoutArtist = (ViewGroup) _infoView.findViewById(R.id.layout_artist);
				{
					// Tapping the artist area collapses the player first, then opens that
					// channel's tabs.
					layoutArtist.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public final void onClick(View v)
						{
							MainActivity.getInstance().collapsePlayer();
							ChannelTabsFragment fragment = ChannelTabsFragment.newInstance(_channelInfo);
							MainActivity.getInstance().launchFragment(fragment);
						}
					});
				}
			}
		}
	}

	/**
	 * Hides the detail section, rewrites the title, and drops the channel so that the next binding
	 * skips the channel fields until setDataSource supplies a new one.
	 */
	public final void resetVideoInfo()
	{
		if (_infoView != null)
		{
			_infoView.findViewById(R.id.layout_details).setVisibility(View.GONE);
			((TextView) _infoView.findViewById(R.id.tv_title)).setText(_videoInfo.title);

			_channelInfo = null;
		}
	}

}
