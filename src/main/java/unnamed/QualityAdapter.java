/*
 * Lists quality options as text rows and colors the one matching the preselected quality with the
 * player color, while every other row gets the main background color.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.ArrayList;

public final class QualityAdapter extends ArrayAdapter<String> implements Filterable
{
    private String _selectedQuality;
    
    /**
     * Resource id 0 is passed because getView inflates its own layout and never uses the base
     * class's view creation.
     */
    public QualityAdapter(final Context context, final ArrayList<String> qualities,final String selectedQuality)
    {
        super(context, 0, qualities);
        _selectedQuality = selectedQuality;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // Recycled rows are reused as they are; only the text and color are rebound, which also
        // resets the highlight from the previous item.
        View view = convertView;
        final String itemQuality = getItem(position);

        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_row_quality, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(itemQuality);
        
        //highlight selected quality
        if(!AppUtils.isNullOrEmpty(_selectedQuality) && _selectedQuality.equals(itemQuality))
        {
            // Both branches set the color, so a reused row never keeps a stale highlight.
            title.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.player_color));
           
        }
        else {
            title.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.bg_main));
        }
        return view;
    }
    

}
