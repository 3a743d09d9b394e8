/*
 * A top-level playlists page that serves as its own TabInfo. It builds a playlists view with no
 * source type. Its header takes its title from the playlists string and has no left title, no
 * click listener and HeaderStyle.None.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.PlaylistsView;

public final class PlaylistsFragment extends Fragment implements TabInfo {

  public static PlaylistsFragment newInstance() {
    return new PlaylistsFragment();
  }

  public PlaylistsView mPlaylistView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new view is created each time one is requested, replacing the one held in mPlaylistView.
    mPlaylistView = new PlaylistsView(MainActivity.getInstance(), null);
    return mPlaylistView;
  }


  @Override
  public View.OnClickListener getOnClickListener() {
    return null;
  }


  @Override
  public String getLeftTitle() {
    return null;
  }


  @Override
  public AppConstants.HeaderStyle getLeftTitleType() {
    return AppConstants.HeaderStyle.None;
  }


  @Override
  public String getTitle() {
    return MainActivity.getInstance().getString(R.string.playlists);
  }
}
