/*
 * Shows a tab page that hosts a playlists view for one source type, with its title from the
 * add_video_to_playlist string and a back icon in the header. The factory sets the field and also
 * stores the type in the arguments bundle under "SourceType". When the system recreates the
 * fragment and the field is empty, onCreateView reads the type back from that bundle.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.PlaylistsView;

public final class AddToPlaylistFragment extends TabFragment {

  /**
   * The type is kept in two places: in the field for immediate use, and as a serializable argument
   * that outlives this instance.
   */
  public static AddToPlaylistFragment newInstance(AppConstants.SourceType playlistType) {
    AddToPlaylistFragment f = new AddToPlaylistFragment();
    f._playlistType = playlistType;
    Bundle args = new Bundle();
    args.putSerializable("SourceType", playlistType);
    f.setArguments(args);
    return f;
  }

  public PlaylistsView mPlaylistView;
  private AppConstants.SourceType _playlistType;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // If the activity reports the app as terminated, an empty placeholder view is returned and no
    // playlists view is built.
    if (MainActivity.getInstance().isAppTerminated())
      return new View(getActivity());
    // The layout is inflated without a parent and serves only as the container that the playlists
    // view is added to.
    ViewGroup v = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);
    // A fragment recreated by the system gets its source type back from the arguments.
    if (_playlistType == null)
      _playlistType = (AppConstants.SourceType) getArguments().getSerializable("SourceType");
    mPlaylistView = new PlaylistsView(MainActivity.getInstance(), _playlistType);
    v.addView(mPlaylistView);
    return v;
  }


  @Override
  public TabInfo getTab() {
    return new TabInfo() {
      @Override
      public String getTitle() {
        return MainActivity.getInstance().getString(R.string.add_video_to_playlist);
      }


      @Override
      public View.OnClickListener getOnClickListener() {
        // The header gets no click handler. Navigation relies on the BackIcon style returned
        // below.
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
}
