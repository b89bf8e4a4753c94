/*
 * Shows SelectableItem objects as checkbox rows and writes each checkbox tap straight back into
 * its item. An ItemViewHolder keeps the text and checkbox views, so recycled rows skip the
 * lookups. The click listener is attached once per inflated view and finds the current item
 * through the checkbox tag, which getView resets on every bind.
 */
package app.adapter;

import app.util.ItemViewHolder;
import app.util.SelectableItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

import java.util.List;

public class CheckableItemAdapter extends ArrayAdapter {
    private LayoutInflater inflater;

    public CheckableItemAdapter(Context context, List list) {
        super(context, R.layout.item_type, list);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        CheckBox checkBox;
        SelectableItem selectableItem = (SelectableItem) getItem(i);
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_type, null);
            textView = (TextView) view.findViewById(R.id.cbText);
            checkBox = (CheckBox) view.findViewById(R.id.cBoxType);
            // The item is read from the tag at click time rather than captured here, because the
            // same checkbox is rebound to other positions as rows are recycled.
            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    ((SelectableItem) checkBox.getTag()).setSelected(checkBox.isChecked());
                }
            });
            view.setTag(new ItemViewHolder(textView, checkBox));
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) view.getTag();
            textView = itemViewHolder.getTextView();
            checkBox = itemViewHolder.getCheckBox();
        }
        checkBox.setTag(selectableItem);
        // setChecked does not fire the OnClickListener, so rebinding a row never writes back to
        // the item. Only user taps do.
        checkBox.setChecked(selectableItem.isSelected());
        textView.setText(selectableItem.getText());
        return view;
    }
}
