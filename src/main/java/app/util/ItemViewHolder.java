package app.util;

import android.widget.CheckBox;
import android.widget.TextView;

/** The views of one CheckableItemAdapter row, kept in the row's tag. */
public class ItemViewHolder {
    private TextView textView;
    private CheckBox checkBox;

    public ItemViewHolder(TextView textView, CheckBox checkBox) {
        this.textView = textView;
        this.checkBox = checkBox;
    }

    public TextView getTextView() {
        return textView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
