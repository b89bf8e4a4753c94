/*
 * Shows a list of reason strings, each with edit and delete buttons. Both buttons pass the row's
 * position to the host, but only when it is a CompanyPayReasonActivity. The edit button is hidden
 * on every bind, so only delete can be tapped even though both listeners are attached.
 */
package app.adapter;

import app.util.ClickFeedbackTask;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.CompanyPayReasonActivity;

import java.util.List;

public class ReasonListAdapter extends ArrayAdapter{
    private LayoutInflater inflater;
    List items = null;
    Activity activity = null;
    public ReasonListAdapter(Activity context, List objects) {
        super(context, R.layout.layout_item_reason, objects);
        inflater = LayoutInflater.from(context);
        this.activity = context;
        items = objects;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // No holder is cached, so the child views are looked up again on every bind.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_item_reason, null);
        }

        TextView reason = (TextView) convertView.findViewById(R.id.tv_reason);
        ImageButton btn_edit = (ImageButton) convertView.findViewById(R.id.btn_edit);
        ImageButton btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
        // Display accepts any CharSequence, but the edit handler casts the element to String.
        CharSequence item = (CharSequence) items.get(position);
        reason.setText(item);
        btn_edit.setVisibility(View.GONE);

        btn_edit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                (new ClickFeedbackTask(v)).start();
                if (activity instanceof CompanyPayReasonActivity) {
                    CompanyPayReasonActivity a = (CompanyPayReasonActivity)  activity;
                    // The position is the one captured at bind time, so it indexes the list as it
                    // was when this row was last bound.
                    a.showEditDialog(position,(String) items.get(position));
                }
            }
        });
        btn_delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                (new ClickFeedbackTask(v)).start();
                if (activity instanceof CompanyPayReasonActivity) {
                    CompanyPayReasonActivity a = (CompanyPayReasonActivity)  activity;
                    // Deletion, and any confirmation, is left to the activity, keyed by the list
                    // index.
                    a.confirmDelete(position);
                }
            }
        });
        return convertView;

    }








}
