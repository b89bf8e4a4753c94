/*
 * Displays each list element as one line of text. The row's TextView is cached as the view tag, so
 * recycled rows skip the lookup.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

import java.util.List;

public class TextListAdapter extends ArrayAdapter{
    private LayoutInflater inflater;
    List items = null;
    Context context = null;
    public TextListAdapter(Context context, List objects) {
        super(context, R.layout.layout_item_text, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
        items = objects;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView tv;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_item_text, null);
            tv = (TextView) convertView.findViewById(R.id.tv_item_text);
            // On reuse the tag gives back this TextView directly.
            convertView.setTag(tv);
        }else{
            tv = (TextView) convertView.getTag();
        }
        // The null check covers a layout without tv_item_text; the row is then returned blank.
        if (tv!=null) {
            // Elements must be Strings, or this cast throws ClassCastException.
            tv.setText((String) items.get(position));
        }
        return convertView;

    }



}
