/*
 * Edits the passenger profile. onCreateView binds the views and ends by calling loadAccount, which
 * reads saved values from the "Account" SharedPreferences. populate copies those values into the
 * fields and views. setupBirthdayPickers then shows a stored birthday on fixed year, month and day
 * buttons, or wires each button to a picker dialog. Confirm gathers the name, email, company,
 * title and birthday and passes them to the hosting InformationActivity's updatePnrData; delete
 * asks that activity to confirm deletion.
 */
package app.information;

import app.util.ClickFeedbackTask;
import app.util.ForbiddenCharWatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.InformationActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PassengerInfoFragment extends Fragment {
	
	Activity activity = null;
	String tag = "";
	
	TextView nameLabel = null;
	TextView phoneLabel = null;
	EditText emailEdit = null;
	EditText companyEdit = null;
	
	RadioButton rd = null;
	RadioButton rd2 = null;
	Button confirmButton = null;
	
	Button deleteButton = null;
	
	Button yearButton = null;
	Button monthButton = null;
	Button dayButton = null;
	
	public String pnrName = "";
	public String email = "";
	public String title = "";
	public String company = "";
	public String birthday = "";
	
	public PassengerInfoFragment() {
	}
	
	public PassengerInfoFragment(Activity a,String t) {
		this.activity = a;
		this.tag = t;
	}	
	/**
	 * Listeners are cleared first so that, when a stored birthday exists, no picker from an
	 * earlier call stays attached.
	 */
	private void setupBirthdayPickers() {
		yearButton.setOnClickListener(null);
		monthButton.setOnClickListener(null);
		dayButton.setOnClickListener(null);
		
		// Slashes and dots are stripped and written back to birthday, so a value shaped YYYY/MM/DD
		// becomes YYYYMMDD and splits at characters 0–4, 4–6 and 6–8. A shorter value fills only
		// the leading buttons.
		if(!birthday.equals("")) {
			String bb = birthday.replaceAll("/", "");
			bb = bb.replaceAll("\\.", "");
			birthday = bb;			
			if(bb.length()>=4) {
				String year = bb.substring(0,4);
				yearButton.setText(year);
			}
			if(bb.length()>=6) {			
				String month = bb.substring(4,6);
				monthButton.setText(month);
			}
			if(bb.length()>=8) {			
				String day = bb.substring(6,8);
				dayButton.setText(day);
			}
			
			// A stored birthday is display-only, so the buttons are made unclickable.
			yearButton.setClickable(false);
			monthButton.setClickable(false);
			dayButton.setClickable(false);		
		}	
		else {
			Calendar c = Calendar.getInstance();
			int currentYear = c.get(Calendar.YEAR);
			int currentMonth = c.get(Calendar.MONTH) + 1;
			int currentDay = c.get(Calendar.DAY_OF_MONTH);
			
			Calendar d = Calendar.getInstance();
			Calendar e = Calendar.getInstance();
			d.set(currentYear,1,1);
			e.set(currentYear -100,1,1);
			
			yearButton.setText("");
			monthButton.setText("");
			dayButton.setText("");
			
			yearButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					final List year_strs = new ArrayList();					
					// Offers the 100 years before the current one. Inserting at index 0 lists them
					// newest first, so in year Y the list runs from Y-1 down to Y-100.
					for(int i=currentYear-100; i<currentYear; i++) {
						String str = String.valueOf(i);
						while(str.length()<4) {
							str = "0" + str; 
						}
						str = str.substring(0,4);
						year_strs.add(0,str);						
					}
					
					final ArrayAdapter adapter = new ArrayAdapter(activity,
							android.R.layout.simple_dropdown_item_1line,year_strs);
					
					AlertDialog.Builder ad = new AlertDialog.Builder(activity);
					ad.setTitle("請選擇年");
					ad.setAdapter(adapter,new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface arg0, int arg1) {
							yearButton.setText((String)year_strs.get(arg1));
						}						
					});
					ad.show();					
				}				
			});
			
			monthButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					final List month_strs = new ArrayList();					
					// Builds the zero-padded list "01" to "12".
					for(int i=0; i<12; i++) {
						String str = String.valueOf(i+1);
						while(str.length()<2) {
							str = "0" + str; 
						}
						str = str.substring(0,2);
						month_strs.add(str);						
					}
					final ArrayAdapter adapter = new ArrayAdapter(activity,
							android.R.layout.simple_dropdown_item_1line,month_strs);
					
					AlertDialog.Builder ad = new AlertDialog.Builder(activity);
					ad.setTitle("請選擇月");
					ad.setAdapter(adapter,new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface arg0, int arg1) {
							monthButton.setText((String)month_strs.get(arg1));
						}						
					});
					ad.show();
				}				
			});
			
			dayButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					// The day list depends on the chosen year and month. If either button is still
					// empty, parseInt throws and the catch shows a toast asking for the year and
					// month first.
					try {
						final List day_strs = new ArrayList();					
						int year12 = Integer.parseInt(yearButton.getText().toString());												
						int month12 = Integer.parseInt(monthButton.getText().toString());						
						
						// last day of the chosen month
						Calendar c = Calendar.getInstance();
						// Calendar months are zero-based, hence month12-1. Moving to the first of
						// the next month and back one day gives the month's length; for example,
						// month 2 of a leap year gives 29, so the list runs "01" to "29".
						c.set(year12,month12-1,1);
						c.add(Calendar.MONTH, 1);
						c.add(Calendar.DAY_OF_MONTH, -1);
						int lastDate = c.get(Calendar.DATE);
						
						for(int i=0; i<lastDate; i++) {
							String str = String.valueOf(i+1);
							while(str.length()<2) {
								str = "0" + str; 
							}
							str = str.substring(0,2);
							day_strs.add(str);						
						}
						final ArrayAdapter adapter = new ArrayAdapter(activity,
								android.R.layout.simple_dropdown_item_1line,day_strs);
						
						AlertDialog.Builder ad = new AlertDialog.Builder(activity);
						ad.setTitle("請選擇日");
						ad.setAdapter(adapter,new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface arg0, int arg1) {
								dayButton.setText((String)day_strs.get(arg1));
							}						
						});
						ad.show();
					}
					catch(Exception ex) {
						Toast.makeText(activity, "請先選擇年月", Toast.LENGTH_SHORT).show();
					}
					
				}				
			});
		}		
	}
	
	
	/**
	 * Needs activity set; onCreateView calls it last so the views exist when populate fills them.
	 */
	public void loadAccount() {
		SharedPreferences sp = activity.getSharedPreferences("Account", Context.MODE_PRIVATE);

		pnrName = sp.getString("PnrName","");
		title = sp.getString("PnrTitle","");
		email = sp.getString("Email","");
		company = sp.getString("PnrCompany","");
		birthday = sp.getString("Birthday","");
		
		populate(pnrName,email,title,company,birthday);
		
		this.setupBirthdayPickers();
	}
	
	/**
	 * Stores the values, then updates only views that are already bound, so it can run before
	 * onCreateView without touching null views.
	 */
	public void populate(String n, String e,String t, String c, String b) {
		this.pnrName = n;
		this.email = e;
		this.title = t;
		this.company = c;
		this.birthday = b;
		
		NetworkService.log("Name",n);
		NetworkService.log("Email", e);
		NetworkService.log("Title", t);
		
		if(nameLabel!=null) {
			nameLabel.setText(n);
		}
		
		if(emailEdit!=null) {
			emailEdit.setText(e);
		}
		
		// Any title other than "先生", including an empty one, checks rd2 and overrides the rd
		// default set in onCreateView.
		if(rd!=null && rd2!=null) {
			if(t.equals("先生")) {
				rd.setChecked(true);
			}
			else {
				rd2.setChecked(true);
			}
		}
		if(companyEdit!=null) {
			companyEdit.setText(c);
		}	
		
		if(yearButton!=null && monthButton!=null && dayButton!=null) {
			if(!b.equals("") && !b.equals("")) {
				// Only slashes are removed here; setupBirthdayPickers runs after this in
				// loadAccount and also strips dots.
				String bb = b.replaceAll("/", "");
				if(bb.length()>=4) {
					String year = bb.substring(0,4);
					yearButton.setText(year);
				}
				if(bb.length()>=6) {			
					String month = bb.substring(4,6);
					monthButton.setText(month);
				}
				if(bb.length()>=8) {			
					String day = bb.substring(6,8);
					dayButton.setText(day);
				}
			}			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) {	
		View v = null;
		// With the no-argument constructor no activity is passed in, so the hosting one from
		// getActivity() is used.
		if(activity==null) {
			activity = getActivity();
		}
		v = inflater.inflate(R.layout.fragment_passenger_info,container,false);
		
		nameLabel = (TextView)v.findViewById(R.id.text_cname_input);
		phoneLabel = (TextView)v.findViewById(R.id.text_cphone_input);
		emailEdit = (EditText)v.findViewById(R.id.edit_passemail);
		companyEdit = (EditText)v.findViewById(R.id.edit_pass_company);
		
		
		rd = (RadioButton)v.findViewById(R.id.radio_pass1);
		rd2 = (RadioButton)v.findViewById(R.id.radio_pass2);
		
		yearButton = (Button)v.findViewById(R.id.button_year);
		monthButton = (Button)v.findViewById(R.id.button_month);
		dayButton = (Button)v.findViewById(R.id.button_day);
		
		
		emailEdit.addTextChangedListener(new ForbiddenCharWatcher(activity,emailEdit));
		companyEdit.addTextChangedListener(new ForbiddenCharWatcher(activity,companyEdit));
		
		// The phone number comes from NetworkService and is shown grey; the name label is filled
		// from the saved "PnrName" here and again by loadAccount.
		String phone =  NetworkService.phoneNumber;
		phoneLabel.setText(phone);
		
		ColorStateList orig = null;
		
		if(Build.VERSION.SDK_INT >=23) {
			orig = getResources().getColorStateList(R.color.grey,getActivity().getTheme()); 
		}
		else {
			orig = getResources().getColorStateList(R.color.grey); 
		}		
		phoneLabel.setTextColor(orig);
		
		SharedPreferences sp = activity.getSharedPreferences("Account", Context.MODE_PRIVATE);
		String name = sp.getString("PnrName","");
		nameLabel.setText(name);
		
		
		
		confirmButton = (Button)v.findViewById(R.id.button_pass_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ClickFeedbackTask(v).start();
				String name = nameLabel.getText().toString();
				String email = emailEdit.getText().toString();
				String company = companyEdit.getText().toString();
				
				String year = yearButton.getText().toString();
				String month = monthButton.getText().toString();
				String day = dayButton.getText().toString();
				
				String bir = "";
				
				// The birthday is sent as "year/month/day" only when all three parts are chosen;
				// otherwise an empty string is passed.
				if(!year.equals("")  && !month.equals("") && !day.equals("")) {
					bir = year + "/" + month + "/" + day;
				}
				
				String title = "";
				
				// Title follows the checked radio button; with neither checked it stays empty.
				if(rd.isChecked()) {
					title = "先生";
				}
				else if(rd2.isChecked()) {
					title = "小姐";
				}
				
				if(activity instanceof InformationActivity) {
					if(emailEdit.isFocused()) {
						((InformationActivity)activity).CloseSoftKeyboard(emailEdit);
					}
					((InformationActivity)activity).updatePnrData(name,email,title,company,bir);
				}
			}
		});	
		
		deleteButton = (Button)v.findViewById(R.id.button_del_passenger);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				new ClickFeedbackTask(v).start();
				if(activity instanceof InformationActivity) {
					((InformationActivity)activity).confirmDeleteAccount();
				}
				
			}
			
		});
		
		// This is the default title choice; loadAccount, through populate, then checks rd or rd2
		// from the saved title.
		rd.setChecked(true);
		
		this.loadAccount();
		return v;
	}
}
