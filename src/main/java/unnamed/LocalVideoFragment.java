/*
 * Lists the device's videos from the MediaStore, grouped by folder and shown through an expandable
 * category adapter. createView scans the store once through getData, builds the list, and shows a
 * placeholder when no folder was found. Tapping a track plays it with all the tracks of its folder
 * as the queue; tapping a folder row hands it to the adapter's selectGroup. The fragment also
 * gives its own header info: a fixed title and no left button.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class LocalVideoFragment extends Fragment implements TabInfo {

    private CategoryExpandableAdapter _adapter;

    /**
     * Folder groups in the order their first track appears, so with the newest-first sort a
     * folder's position follows its newest video.
     */
    public Vector<TrackFolder> mTrackCategories;

    /**
     * The raw cursor row count, which includes rows later skipped for duration or folder.
     */
    public int mItemCount;

    /**
     * getData resets this to zero and nothing here raises it.
     */
    public int mSelectedItemCount;

    private FrameLayout _containerView;

    private View _viewNoItem;

    public static LocalVideoFragment newInstance() {
        return new LocalVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }

    /**
     * Return all video from local
     * 
     */
    private Vector<TrackFolder> getData() {

        Vector<TrackFolder> folders = new Vector<TrackFolder>();
        Cursor cursor = null;

        try {
            mSelectedItemCount = 0;
            String columns[] = new String[] { Video.Media.DATA, Video.Media._ID, Video.Media.SIZE, Video.Media.DURATION, Video.Media.DISPLAY_NAME, Video.Media.ARTIST };
            // Sorted by modification date with the newest first, so tracks inside each folder keep
            // that order too.
            cursor = MainActivity.getInstance().getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, Video.Media.DATE_MODIFIED + " DESC");
            mItemCount = cursor.getCount();
            // Indexed by cursor row; skipped rows leave their slot null.
            String[] fullPaths = new String[mItemCount];

            Map<String, List<Track>> tracksByFolder = new HashMap<String, List<Track>>();
            int index = 0;
            for (int n = 0; n < mItemCount; n++) {
                cursor.moveToPosition(n);
                // Rows with zero or negative duration are skipped before anything else is read.
                int duration = cursor.getInt(cursor.getColumnIndex(Video.Media.DURATION));

                if (duration <= 0) {
                    continue;
                }

                fullPaths[n] = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));

                long size = cursor.getInt(cursor.getColumnIndex(Video.Media.SIZE));
                // Rows whose path yields no folder path or folder name are also skipped.
                String folderPath = AppUtils.getFolderPath(fullPaths[n]);
                String folderName = AppUtils.getFolderName(folderPath);
                if (AppUtils.isNullOrEmpty(folderPath) || AppUtils.isNullOrEmpty(folderName)) {
                    continue;
                }

                Track track = new Track();
                track.filePath = fullPaths[n];
                // The file path serves as the track id as well.
                track.id = fullPaths[n];
                track.resourceId = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));

                // MediaStore durations are in milliseconds; integer division gives whole seconds,
                // for example 125500 becomes 125.
                track.duration = cursor.getInt(cursor.getColumnIndex(Video.Media.DURATION)) / 1000;
                track.authorName = cursor.getString(cursor.getColumnIndex(Video.Media.ARTIST));

                if (AppUtils.isNullOrEmpty(track.authorName)) {
                    track.authorName = "<unknown>";
                }

                track.title = cursor.getString(cursor.getColumnIndex(Video.Media.DISPLAY_NAME));

                // Folders are keyed by full path, so two folders with the same name in different
                // places stay separate groups.
                if (tracksByFolder.containsKey(folderPath)) {
                    // get current file list
                    List<Track> groupFileList = tracksByFolder.get(folderPath);

                    // add new file to current group
                    groupFileList.add(track);

                }
                else {
                    // new list
                    ArrayList<Track> child = new ArrayList<Track>();

                    // add the item to the new list
                    child.add(track);

                    // add the new list to the global list
                    tracksByFolder.put(folderPath, child);

                    // Incremented before it is assigned, so folders are numbered from 1 in the
                    // order they are first met.
                    index++;

                    // add the new group to the controller
                    TrackFolder folder = new TrackFolder();
                    folder.name = folderName;
                    // The same list object is held by the map, so later tracks from this folder
                    // also appear in folder.tracks.
                    folder.tracks = child;
                    folder.index = index;
                    folder.path = folderPath;

                    folders.add(folder);
                }
            }
        }
        catch (Throwable ex) {
            // Any failure, a null cursor included, ends the scan; the folders built so far are
            // still returned.
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return folders;

    }

    /**
     * Create view
     */
    private View createView() {

        _containerView = (FrameLayout) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);

        // The MediaStore query runs synchronously each time the view is created.
        mTrackCategories = getData();

        ListView listView = new ListView(MainActivity.getInstance());

        _adapter = new CategoryExpandableAdapter(mTrackCategories);
        listView.setAdapter(_adapter);
        listView.setClickable(false);

        // handle click item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Adapter rows mix folder headers and tracks, so the type of the item decides
                    // what a tap does.
                    Object item = _adapter.getItem(position);
                    if (item instanceof Track) {
                        Vector<Track> folderTracks = new Vector<Track>();
                        // The folder's tracks are copied into a new Vector, which becomes the play
                        // queue.
                        folderTracks.addAll(_adapter.getGroupInfo(position).tracks);
                        MainActivity.getInstance().play((Track) item, folderTracks, false);
                    }
                    else if (item instanceof TrackFolder) {
                        _adapter.selectGroup((TrackFolder) item);
                    }
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        // With no folders, the placeholder is created once and added to this container.
        if (mTrackCategories.size() == 0) {
            if (_viewNoItem == null) {
                _viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_video));
            }
            // When the view is made again, the placeholder still sits in the container made before.
            if (_viewNoItem.getParent() != null) {
                ((ViewGroup) _viewNoItem.getParent()).removeView(_viewNoItem);
            }
            _containerView.addView(_viewNoItem);
        }
        else {
            if (_viewNoItem != null) {
                _containerView.removeView(_viewNoItem);
            }
        }
        // Added after the placeholder, so FrameLayout draws the list above it.
        _containerView.addView(listView);

        return _containerView;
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
        return "Video";
    }
}
