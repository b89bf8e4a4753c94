/*
 * Shows three text fields and a confirm button; on confirm it passes the three entered values to
 * the hosting InformationActivity's changePassword, then closes the soft keyboard for whichever
 * field has focus. The activity comes only from the two-argument constructor, so with the
 * no-argument one the confirm button does nothing.
 */
package app.information;

import app.util.ClickFeedbackTask;
import app.util.ForbiddenCharWatcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.InformationActivity;

public class ContactInfoFragment extends Fragment {
	
	Activity activity = null;
	String name = "";
	EditText nameEdit = null;
	EditText numberEdit = null;
	EditText numberEdit2 = null;
	Button confirmButton = null;
	
	public ContactInfoFragment() {
	}
	
	/**
	 * Valid only after onCreateView has bound the fields; before that they are null.
	 */
	public void clearFields() {
		nameEdit.requestFocus();
		nameEdit.setText("");
		numberEdit.setText("");
		numberEdit2.setText("");
	}
	
	public ContactInfoFragment(Activity a,String n) {
		this.activity = a;
		this.name = n;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) {	
		View v = null;
		v = inflater.inflate(R.layout.fragment_contact_info,container,false);
		
		nameEdit = (EditText)v.findViewById(R.id.edit_cname);
		numberEdit = (EditText)v.findViewById(R.id.edit_cid);
		numberEdit2 = (EditText)v.findViewById(R.id.edit_cphone);
		
		// Each field gets its own ForbiddenCharWatcher bound to that same field.
		nameEdit.addTextChangedListener(new ForbiddenCharWatcher(activity,nameEdit));
		numberEdit.addTextChangedListener(new ForbiddenCharWatcher(activity,numberEdit));
		numberEdit2.addTextChangedListener(new ForbiddenCharWatcher(activity,numberEdit2));
		
		confirmButton = (Button)v.findViewById(R.id.button_contact);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ClickFeedbackTask(v).start();
				String name = nameEdit.getText().toString();
				String number = numberEdit.getText().toString();
				String number2 = numberEdit2.getText().toString();
				
				// The instanceof check is also false when activity is null, so nothing is sent
				// then.
				if(activity instanceof InformationActivity) {
					((InformationActivity)activity).changePassword(name,number, number2);
					if(nameEdit.isFocused()) {
						((InformationActivity)activity).CloseSoftKeyboard(nameEdit);
					}
					else if(numberEdit.isFocused()) {
						((InformationActivity)activity).CloseSoftKeyboard(numberEdit);
					}
					else if(numberEdit2.isFocused()) {
						((InformationActivity)activity).CloseSoftKeyboard(numberEdit2);
					}
				}
			}
		});
		
		
		return v;
	}

}
