/*
 * Lets the user list, add, edit and delete saved places kept in a local MyAddress table. onCreate
 * wires the add button to showAddressDialog and calls loadAddresses to fill the list. Tapping a
 * row offers edit, which reopens the same dialog prefilled, or delete, which runs a DELETE and
 * reloads. Saving starts an AddressSaveThread that geocodes the typed address, inserts or updates
 * the row between a BEGIN_SQL statement and a commit, then calls loadAddresses again. The shared
 * editDialog field keeps at most one edit dialog open at a time.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.MyAddressAdapter;

import app.address.DatabaseUtil;

import app.util.AddressGeocoder;
import app.util.ClickFeedbackTask;
import app.util.Place;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.List;

/**
 * 地點管理:新增、修改、刪除地點
 */
public class MyAddressActivity extends BaseActivity 
{	
	
	/**
	 * Stays null until onCreate finds it; loadAddresses does nothing while it is null.
	 */
	ListView listView = null;	
	Button addButton=null;
	
	/**
	 * The edit dialog currently showing, or null; showAddressDialog and the save handler both
	 * dismiss and clear it.
	 */
	AlertDialog editDialog=null;
	
	//================================================================================
	// A            onCreate            
	//================================================================================	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_address);
		
		initActivity();
		
		
		listView=(ListView) findViewById(R.id.listView1);		
		
		addButton =(Button) findViewById(R.id.button1);
		addButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new ClickFeedbackTask(v).start();
				// Four empty strings open the dialog in add mode: the empty id later makes
				// AddressSaveThread insert instead of update.
				showAddressDialog("","","","");			
			}
		});
		
		
		//load address
		loadAddresses();		
	}
	
	

	
	//================================================================================
	// C            onDestroy()            
	//================================================================================
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
	}
	
	
	
	//================================================================================
	// B            Functions
	//================================================================================
	
	//d            showAddressDialog
	public void showAddressDialog(final String addressId,String name,String address,String note)
	{
		//dialog
		if(editDialog!=null)
		{
			// Closes an earlier dialog first, so opening a new one never stacks two edit dialogs.
			editDialog.dismiss();
			editDialog=null;
		}
		
		//builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.dialog_address_edit, null);
		
		final EditText nameInput=(EditText)view.findViewById(R.id.editText1);		
		final EditText addressInput=(EditText)view.findViewById(R.id.editText2);
		final EditText noteInput=(EditText)view.findViewById(R.id.editText3);
		
		nameInput.setText(name);		
		addressInput.setText(address);		
		noteInput.setText(note);		
		
		//layout		
		Button saveButton = (Button) view.findViewById(R.id.buttonSave);		
		// The save label changes only when id, name and address are all non-empty, as they are
		// when a row is chosen for editing.
		if(!addressId.equals("") && !name.equals("") && !address.equals(""))
		{
			saveButton.setText("確定修改");
		}		
		
		saveButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new ClickFeedbackTask(v).start();
				
				String name=nameInput.getText().toString();				
				String address=addressInput.getText().toString();				
				String note=noteInput.getText().toString();				 
				
				// Name and address are required; the note may be empty.
				if(name.length()>0 && address.length()>0)
				{
						AddressSaveThread saveThread = new AddressSaveThread(MyAddressActivity.this,addressId,name,address,note);					
						saveThread.start();
						
				}
				else
				{
					showMessage("請輸入名稱和地址");
					// Returns before the dismissal below, so the dialog stays open for the user to
					// fill in the missing field.
					return;
				}
				
				// The dialog closes right after the thread starts, without waiting for the save;
				// the outcome arrives later as a message.
				if(editDialog!=null)
				{
					editDialog.dismiss();
					editDialog=null;
				}
				
			}
		});

		builder.setView(view);
		editDialog=builder.show();
	}	
	public void loadAddresses()
	{
		// This is reached from the UI thread (onCreate, the delete choice) and from
		// AddressSaveThread, so list changes are posted to the UI thread.
		if(listView!=null)
		{
			// Detaching the old adapter and click listener first keeps stale rows from being
			// tapped while the list is reread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listView.setAdapter(null);					
					listView.setOnItemClickListener(null);					
				}
			});
			
					
			// The list is read on whichever thread called this method; this final copy is captured
			// by both the adapter and the row click handler.
			final List<Place> addresses = getAddressList();				
			
			NetworkService.log("my address size", String.valueOf(addresses.size()));
			
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					MyAddressAdapter adapter = new MyAddressAdapter(context, addresses);
					listView.setAdapter(adapter);										
					
					// Each tap opens a two-item chooser; position indexes the same list that built
					// the adapter, so the chosen Place matches the tapped row.
					listView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
							
							final String[] items={"修改","刪除"};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_dropdown_item_1line, items);
							
							builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{									
									String item = items[which];
									
									Place place = addresses.get(position);
									String addressId = place.getCode();
									String title = place.getTitle();
									String address = place.getAddress();
									String note = place.getNote();
									
									// Branches compare the chosen label text, so these strings
									// must stay identical to the entries in items.
									if(item.equals("修改"))
									{
										showAddressDialog(addressId, title, address, note);										
									}
									else if(item.equals("刪除"))
									{
										//delete
										String sql="DELETE FROM MyAddress WHERE ID="+addressId;
										
										//exec sql
										DatabaseUtil.executeSql(context, sql);
										
										// Deleting rebuilds the whole list from storage, so the
										// removed row disappears.
										loadAddresses();										
									}									
									
									
								}
							});
							
							
							builder.setTitle("請選擇");
							
							builder.show();
							
						}
					});
				}
			});
			
			
		}
		
		
		
	}
	
	//------------------------------------------------------------------------
	//Inner Class:AddressSaveThread
	//------------------------------------------------------------------------
	class AddressSaveThread extends Thread
	{
		/**
		 * Owner used for progress dialogs, geocoding and database calls; run skips the progress
		 * calls when it is null.
		 */
		BaseActivity activity = null;
		/**
		 * Empty means a new place; any other value is the row ID to update.
		 */
		String addressId="";
		String name="";
		String address="";
		String note="";
				
		//AddressSaveThread
		public AddressSaveThread(BaseActivity ob,String addressId,String name,String address,String note)
		{
			activity = ob;
			
			this.addressId=addressId;
			this.name = name;
			this.address = address;
			this.note = note;
		}

		@Override
		public void run() 
		{
			super.run();
			
			if(activity!=null)
			{
				// Shown before geocoding so the user sees progress during the lookup; it is
				// dismissed at the end of run on every path, including after an exception.
				activity.showProgressDialog("請稍後", "處理中...");
			}
			
			try
			{
				// Repeats the dialog's check, so a thread built with an empty name or address only
				// shows and hides the progress dialog.
				if(name.length()>0 && address.length()>0)
				{
					
					AddressGeocoder g = new AddressGeocoder(activity, address);
					
					// A null point means the address could not be resolved, and nothing is
					// written.
					LatLng point = g.resolveLatLng();
					
					if(point!=null)
					{
						String message="";
						
					
						//execute sql
						DatabaseUtil.executeSql(activity, DatabaseUtil.BEGIN_SQL); 
						
						// Coordinates are stored as the decimal strings String.valueOf produces,
						// e.g. 25.033 becomes "25.033".
						String lat = String.valueOf(point.latitude);
						String lng = String.valueOf(point.longitude);
						
						if(addressId.equals(""))
						{
							//add new address
							DatabaseUtil.insertAddress(activity, name, address, lat, lng, note);							
							message="新增成功。";
						}
						else
						{
							//update address
							DatabaseUtil.updateAddress(activity, addressId, name, address, lat, lng, note);
							message="修改成功。";
						}								
						
						DatabaseUtil.commit();
						
						// Reloads only after commit, so the list shows the saved row.
						loadAddresses();
						
						showMessage(R.drawable.icon_success, "", message, null);
					}
					else
					{
						showMessage(R.drawable.icon_error, "", "錯誤:無法辨識的地址", null);			
					}					
				}
			}
			catch(Exception ex)
			{
				// Any exception from geocoding or the database ends here with a generic message;
				// the progress dialog is still dismissed below.
				showMessage("發生錯誤。");				
			}
			
			
			if(activity!=null)
			{
				activity.dismissProgressDialog();				
			}
			
		} 
		
				
	}  //<--- Inner class
	
	
}
