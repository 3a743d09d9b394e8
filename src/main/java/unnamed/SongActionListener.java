/*
 * Callback that reports an action on a track; REMOVE is the only action.
 */
package unnamed;

public interface SongActionListener {
	enum SongAction { REMOVE }
	void onEvent(Track songInfo, SongAction action);
}
