/*
 * Builds an album list view for either an artist or a genre entry, depending on which factory was
 * called, and forwards changeNation to that view once it exists. The source objects are held only
 * in fields, because no arguments bundle is set.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.main.AlbumListView;

public final class AlbumListFragment extends Fragment {

  public static AlbumListFragment newInstance(ArtistInfo artistInfo) {
    AlbumListFragment f = new AlbumListFragment();
    f._artistInfo = artistInfo;
    return f;
  }


  public static AlbumListFragment newInstance(MediaEntry genreInfo) {
    AlbumListFragment f = new AlbumListFragment();
    f._genreInfo = genreInfo;
    return f;
  }

  private AlbumListView _albumListView;
  private ArtistInfo _artistInfo;
  private MediaEntry _genreInfo;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return createView();
  }


  private View createView() {
    // The artist takes precedence. If neither factory value is set, the view is built with a null
    // genre entry.
    if (_artistInfo != null) {
      _albumListView = new AlbumListView(getActivity(), _artistInfo);
    } else {
      _albumListView = new AlbumListView(getActivity(), _genreInfo);
    }
    return _albumListView;
  }


  public void changeNation() {
    // Before onCreateView has run, the view is null and the call is ignored.
    if (_albumListView != null)
      _albumListView.changeNation();
  }
}
