/*
 * Lists the tracks of one playlist, starts playback when a track is tapped, confirms before
 * removing a track, and shows download progress in the rows. The playlist comes only from the
 * factory; without it onCreateView returns an empty view. createView builds the container, list
 * and adapter once. After a removal, rebindData reloads the tracks from the playlist store by id
 * and gives them to the adapter. _videoList is the single list shared by taps, progress updates
 * and the adapter.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class PlaylistVideosFragment extends TabFragment implements AdapterView.OnItemClickListener,
    DownloadProgressListener, SongActionListener, DataChangeListener {

  private SongAdapter _adapter;
  private View _noItemView;
  /**
   * Starts empty, so progress updates that arrive before the view is built loop over nothing.
   */
  private Vector<Track> _videoList = new Vector<Track>();
  private ViewGroup containerView;
  private MusicCategory _playlistInfo;

  public static PlaylistVideosFragment newInstance(MusicCategory playlistInfo) {
    PlaylistVideosFragment f = new PlaylistVideosFragment();
    f._playlistInfo = playlistInfo;
    return f;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (_playlistInfo == null)
      return new View(getActivity());
    // The container is built only once and is returned again whenever the fragment's view is
    // recreated.
    if (containerView == null)
      createView();
    return containerView;
  }


  private void createView() {
    containerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.abc_container_view, null);
    _videoList = _playlistInfo.videoList;
    ListView dataList = new ListView(getActivity());

    // Online playlists use the Playlist list type and offline ones use OfflinePlaylist. The
    // adapter receives this type.
    AppConstants.ListType type = AppConstants.ListType.Playlist;

    if (_playlistInfo.type == AppConstants.SourceType.Offline) {
      type = AppConstants.ListType.OfflinePlaylist;
    }
    _adapter = new SongAdapter(_videoList, type, this);
    dataList.setAdapter(_adapter);
    dataList.setOnItemClickListener(this);

    // The empty-list placeholder is added above the list, and at most once, because of the null
    // check on _noItemView.
    if ((_videoList.size() == 0) && (_noItemView == null)) {
      _noItemView = AppUtils.createNoItem(getActivity(),
          MainActivity.getInstance().getString(R.string.no_video));
      containerView.addView(_noItemView);
    }
    containerView.addView(dataList);
  }


  private void rebindData() {
    // Reloads from the store instead of reusing _playlistInfo.videoList, so the list reflects the
    // removal just made.
    _videoList = com.google.android.gms.common.api.UserPlaylists.Store.getVideosInPlaylist(_playlistInfo.id);
    if (_adapter != null) {
      _adapter.setDataSource(_videoList);
    }

    if ((_videoList.size() == 0) && (_noItemView == null)) {
      _noItemView = AppUtils.createNoItem(getActivity(),
          MainActivity.getInstance().getString(R.string.no_video));
      containerView.addView(_noItemView);
    }
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // position indexes _videoList, which matches the adapter's rows because both are given the
    // same vector.
    MainActivity.getInstance().play(_videoList.elementAt(position), _videoList, true);
  }


  @Override
  public TabInfo getTab() {
    return new TabInfo() {

      @Override
      public String getTitle() {
        return (_playlistInfo != null) ? _playlistInfo.name : null;
      }


      @Override
      public View.OnClickListener getOnClickListener() {
        return null;
      }


      @Override
      public AppConstants.HeaderStyle getLeftTitleType() {
        return AppConstants.HeaderStyle.BackIcon;
      }


      @Override
      public String getLeftTitle() {
        return null;
      }
    };
  }


  @Override
  public void onEvent(final Track videoInfo, SongActionListener.SongAction action) {
    // The action argument is not inspected, so every event opens the removal confirmation for that
    // track.
    AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
    b.setTitle("Confirmation");
    String msg = MainActivity.getInstance().getString(R.string.remove_video);
    // The remove_video resource is used as a format string, and the track title is filled in.
    msg = String.format(msg, videoInfo.getTitle());
    b.setMessage(msg);
    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        try {
          // Online playlists remove the entry by video id. Offline playlists remove the song entry
          // and delete the song through AppManager only if that removal succeeds. Afterwards the
          // playlists are refreshed and this list reloads. Any exception is printed.
          if (_playlistInfo.type == AppConstants.SourceType.Online) {
            com.google.android.gms.common.api.UserPlaylists.Store.removeVideoInPlaylist(videoInfo.id, _playlistInfo.id);
          } else {
            boolean result = com.google.android.gms.common.api.UserPlaylists.Store.removeSongInOfflinePlaylist(videoInfo.id, _playlistInfo.id);
            if (result) {
              AppManager.deleteSong(videoInfo);
            }
          }
          MainActivity.getInstance().refreshPlaylists();
          rebindData();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    b.setNegativeButton("Cancel",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    b.show();
  }


  @Override
  public void updateProgress(String videoId, int percent, AppConstants.DownloadStatus status) {
    try {
      // Matches tracks by id, so every entry with that id is updated, duplicates included.
      for (Track track : _videoList) {
        if (videoId.equals(track.id)) {
          track.setPercent(percent, status);
        }
      }
      // The adapter refresh is posted to the UI thread, because list adapters must be notified
      // there.
      MainActivity.getInstance().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          try {
            if (_adapter != null) {
              _adapter.notifyDataSetChanged();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  @Override
  public void notifyDataSetChanged() {
    try {
      if (_adapter != null) {
        _adapter.notifyDataSetChanged();
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

}
