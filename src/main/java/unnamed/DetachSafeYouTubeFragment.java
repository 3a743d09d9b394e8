/*
 * Extends the YouTube player support fragment so that, after the normal detach, its inherited
 * child fragment manager reference is cleared by reflection. The field is looked up once in the
 * static block; if that lookup fails, the field stays null and onDetach skips the reset.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.reflect.Field;

public class DetachSafeYouTubeFragment extends YouTubePlayerSupportFragment
{
  private static final Field sChildFragmentManagerField;
  private static final String LOGTAG = "log_tag";
  
  static
  {
    Field f = null;
    
    try
    {
      f = Fragment.class.getDeclaredField("mChildFragmentManager");
      f.setAccessible(true);
    }
    catch(NoSuchFieldException e)
    {
      Log.e(LOGTAG, "Error getting mChildFragmentManager field", e);
    }
    
    sChildFragmentManagerField = f;
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    
    if(sChildFragmentManagerField != null)
    {
      try
      {
        // Runs only after super.onDetach() has finished, and any reflection failure is logged
        // rather than thrown.
        sChildFragmentManagerField.set(this, null);
      }
      catch(Exception e)
      {
        Log.e(LOGTAG, "Error setting mChildFragmentManager field", e);
      }
    }
  }
}
