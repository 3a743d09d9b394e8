/*
 * Shows play history as a list. It loads every track from PlayHistory.Store into _videoList and
 * hands that list to a HistoryAdapter, with a no-item placeholder while the list is empty. Item
 * positions are shifted by one before they index _videoList. Clearing all history, or removing one
 * track reported through onEvent, first asks for confirmation and then writes to the store. It
 * then calls refreshData, which reloads the list, rebinds the adapter and adds or removes the
 * placeholder. The fragment also acts as its own TabInfo for the header.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

public final class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener, SongActionListener, TabInfo, DataChangeListener {
    private ViewGroup containerView;
    private View _noItemView;
    private HistoryAdapter _adapter;
    /**
     * Starts as an empty vector, so size checks made before createView runs see zero items.
     */
    private Vector<Track> _videoList = new Vector<Track>();

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached, so later onCreateView calls return the same container
        // without rebuilding the list or placeholder.
        if (containerView == null) {
            createView();
            containerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return containerView;
    }

    private void createView() {
        containerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.abc_container_view, null);
        _videoList = com.google.android.gms.common.internal.PlayHistory.Store.getAll();

        ListView listView = new ListView(getActivity());
        _adapter = new HistoryAdapter(_videoList, this);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(this);

        // The placeholder is added before the list, so it sits first in the container. The null
        // check keeps a second placeholder from being added.
        if(_videoList.size() == 0 && _noItemView == null) {
            _noItemView = AppUtils.createNoItem(getActivity(), MainActivity.getInstance().getString(R.string.no_video));
            containerView.addView(_noItemView);
        }

        containerView.addView(listView);
    }

    /**
     * Replaces _videoList with a fresh read from the store, so the adapter and click handling both
     * index the new list. Any failure is printed and ignored.
     */
    public void refreshData() {
        try {
            _videoList = com.google.android.gms.common.internal.PlayHistory.Store.getAll();

            if(_adapter != null)
                _adapter.setDataSource(_videoList);

            // If the list is empty, one placeholder is added when none is showing. If it is
            // non-empty, an existing placeholder is removed and the field is cleared so it can be
            // added again later.
            if(_videoList.size() == 0) {
                if (_noItemView == null) {
                    _noItemView = AppUtils.createNoItem(getActivity(), MainActivity.getInstance().getString(R.string.no_video));
                    containerView.addView(_noItemView);
                }
            } else if(_noItemView != null) {
                containerView.removeView(_noItemView);
                _noItemView = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // the first row clears the history; the videos follow it
            if(position == 0) {
                showRemoveConfirmation();
            } else {
                // Converts the adapter row to a list index; for example, row 3 maps to _videoList
                // element 2.
                position--;

                // A track plays straight away when it has no iTunesId or when suggestions are off
                // (the preference defaults to false), and the whole history list is passed along
                // with it. Otherwise a SongVideoFragment is opened for the track and the player is
                // collapsed.
                if(AppUtils.isNullOrEmpty(_videoList.elementAt(position).iTunesId)
                        || !AppUtils.getSharedPrefValue(AppConstants.ENABLE_SUGGESTIONS, false)) {
                    MainActivity.getInstance().play(_videoList.elementAt(position), _videoList, true);
                }
                else {
                    SongVideoFragment f = SongVideoFragment.newInstance(_videoList.elementAt(position));
                    MainActivity.getInstance().launchFragment(f);

                    MainActivity.getInstance().collapsePlayer();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showRemoveConfirmation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle("Confirmation");
        alertDialogBuilder.setMessage(MainActivity.getInstance().getString(R.string.clear_history));

        // positive button
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The store is cleared before refreshData runs, so the reload finds an empty
                    // list and shows the placeholder.
                    com.google.android.gms.common.internal.PlayHistory.Store.clearHistory();
                    refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // negative button
        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }


    @Override
    public void onEvent(final Track songInfo, SongActionListener.SongAction action) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setTitle("Confirmation");
        alertDialogBuilder.setMessage(String.format(MainActivity.getInstance().getString(R.string.remove_video), songInfo.getTitle()));

        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Removes the track by its id and then reloads, so the row disappears and the
                    // placeholder shows if nothing is left.
                    com.google.android.gms.common.internal.PlayHistory.Store.removeSongFromHistory(songInfo.id);
                    refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            if(_adapter != null)
            {
                _adapter.notifyDataSetChanged();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        return MainActivity.getInstance().getString(R.string.history);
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
    public View.OnClickListener getOnClickListener() {
        return null;
    }
}
