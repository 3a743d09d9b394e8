/*
 * Hosts a view passed in through newInstance inside an inflated container, so that setView can
 * later replace the content without recreating the fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class WrappedViewFragment extends Fragment 
{
	public int mPosition;
	
	public static WrappedViewFragment newInstance(View v, int position){
		WrappedViewFragment fragment = new WrappedViewFragment();		
		fragment._view = v;
		fragment.mPosition = position;
		return fragment;
	}
	
	View _view;	
	private ViewGroup containerView; 
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{		       	    
	    View v = _view;	    
	    // Without a supplied view an empty View is returned and containerView stays null, so
	    // setView then does nothing.
	    if(v == null)
			v = new View(this.getActivity());
	    else
	    {
		    containerView = (ViewGroup) this.getActivity().getLayoutInflater().inflate(com.cytefen.freemusic.R.layout.abc_container_view, null);
		    
		    // A view can have only one parent and addView throws if it is still attached
		    // elsewhere, so it is detached first.
		    if(v.getParent() != null)
		    	((ViewGroup)v.getParent()).removeView(v);
		    
		    containerView.addView(v);
		    
		    v = containerView;
	    }
	    
    	return v;
	}	
	
	public final void setView(View v)
	{
		if(containerView != null)
		{
			containerView.removeAllViews();
			
			if(v.getParent() != null)
		    	((ViewGroup)v.getParent()).removeView(v);
		    
		    containerView.addView(v);
		}	
	}
}
