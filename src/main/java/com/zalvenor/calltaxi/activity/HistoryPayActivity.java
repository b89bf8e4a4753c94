/*
 * Loads payment records from the server for the Act and SubAct given in the launching intent and
 * shows them in a list. onCreate sends the first query through RequestTask, and parseResponse
 * decrypts the reply and builds a TransactionListAdapter from its RecordList. When act is
 * CompanyPay, tapping a record with an empty pickup address, drop-off address or pay reason opens
 * a dialog; confirming it sends a FillAddress request. A successful FillAddress reply clears the
 * list and resends the original query, using the shared act and subAct fields.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.TransactionListAdapter;

import ui.ToastMessage;
import app.util.AesCipher;
import app.address.DatabaseUtil;
import app.util.ForbiddenCharWatcher;
import app.util.TagClickListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class HistoryPayActivity extends BaseActivity
{
	ListView	listView	= null;

	Bundle extras = null;
	/**
	 * Set from the intent extras in onCreate. act decides whether rows can be tapped, and both
	 * values are reused to repeat the query after a successful fill.
	 */
	String act = "";
	String subAct = "";
	
	/**
	 * Attached only when act is CompanyPay. It reads the Bundle at the tapped position from the
	 * adapter's items, which are the record Bundles built in parseResponse.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			ListAdapter adapter = listView.getAdapter();
			
			if(adapter instanceof TransactionListAdapter)
			{
				TransactionListAdapter transAdapter = (TransactionListAdapter) adapter;
				Bundle bundle = (Bundle) transAdapter.items.get(position);
				
				String jobID = "";
				String combineAddress = "";
				String destination = "";
				String payReason = "";
				
				if(bundle.containsKey("JobID")) jobID = bundle.getString("JobID");
				if(bundle.containsKey("CombineAddress")) combineAddress = bundle.getString("CombineAddress");
				if(bundle.containsKey("Destination")) destination = bundle.getString("Destination");
				if(bundle.containsKey("PayReason")) payReason = bundle.getString("PayReason");
				
				// The dialog opens only if at least one of the three fields is missing or empty.
				// For example, CombineAddress "A", Destination "" and PayReason "R" opens it,
				// while a fully filled record is ignored.
				if(!combineAddress.equals("") && !destination.equals("") && !payReason.equals("")) return;
				
				showFillAddressDialog(jobID,combineAddress,destination,payReason);
				return;
			}
			
			return;
		}
	};
	
	/**
	 * Holds the fill dialog that is currently shown, or null. Each open, cancel and successful
	 * confirm dismisses it first, so at most one stays on screen.
	 */
	AlertDialog dialog = null;
	
	private void showFillAddressDialog(final String jobID,String combineAddress,String destination,String payReason)
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		LayoutInflater factory = LayoutInflater.from(context);
		
		View view = factory.inflate(R.layout.dialog_fill_empty_address, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setView(view);
		
		final EditText editText1 = (EditText) view.findViewById(R.id.editText1);
		final EditText editText2 = (EditText) view.findViewById(R.id.editText2);
		
		final AutoCompleteTextView payReasonInput = (AutoCompleteTextView) view.findViewById(R.id.payReasonInput);
		final View dropDown = view.findViewById(R.id.payReasonDropBtn);
		
		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		
		TextWatcher mTextWatcher1 = new ForbiddenCharWatcher(context, editText1);
		TextWatcher mTextWatcher2 = new ForbiddenCharWatcher(context, editText2);
		
		TextWatcher mTextWatcher3 = new ForbiddenCharWatcher(context, payReasonInput);
		
		editText1.addTextChangedListener(mTextWatcher1);
		editText2.addTextChangedListener(mTextWatcher2);
		payReasonInput.addTextChangedListener(mTextWatcher3);
		
		editText1.setText(combineAddress);
		editText2.setText(destination);
		
		payReasonInput.setText(payReason);
		
		// Any field that already has a value is locked, so only the empty ones can be edited. A
		// locked pay reason also hides the dropdown button.
		if(!combineAddress.equals(""))
		{
			editText1.setEnabled(false);
			editText2.requestFocus();
		}
		
		if(!destination.equals(""))
		{
			editText2.setEnabled(false);
			editText1.requestFocus();
		}
		
		if(!payReason.equals(""))
		{
			payReasonInput.setEnabled(false);
			payReasonInput.requestFocus();
			dropDown.setVisibility(View.GONE);
		}
		
		// Pay reasons come from the local PayReason table. When the table gives none, the dropdown
		// button is hidden and the reason is typed freely.
		final List payReasonList = loadPayReasons();
		
		if(payReasonList.size() > 0)
		{
			final ArrayAdapter<String> payReasonAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, payReasonList);
			
			// With a threshold of 1, suggestions appear after the first typed character.
			payReasonInput.setThreshold(1);
			payReasonInput.setAdapter(payReasonAdapter);
			
			dropDown.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					payReasonInput.requestFocus();
					
					CloseSoftKeyboard(payReasonInput);
					
					Editable edb = payReasonInput.getText();
					
					// Clear the current filter so the whole list is shown
					if(!edb.toString().equals(""))
					{
						Filter filter = payReasonAdapter.getFilter();
						filter.filter(null);
					}
					
					payReasonInput.showDropDown();
					
					ToastMessage toast = new ToastMessage(context, "上下滑動可選擇事由");
					
					toast.duration = Toast.LENGTH_SHORT;
					// The hint toast is posted through handler instead of being shown directly
					// from the click.
					handler.post(toast);
				}
			});
		}
		else
		{
			dropDown.setVisibility(View.GONE);
		}
		
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
			}
		});
		
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String CombineAddress = editText1.getText().toString();
				String Destination = editText2.getText().toString();
				
				String PayReason = payReasonInput.getText().toString();
				
				String Message = "";
				
				// Builds one message that names every empty field, with the prompt prefix added
				// only once. If all three are empty, it reads prefix + pickup + "," + drop-off +
				// "," + reason.
				if(CombineAddress.equals("")) Message = Message + "" + "請輸入" + "上車地址";
				if(Destination.equals(""))
				{
					if(Message.equals("")) Message = Message + "" + "請輸入";
					else Message = Message + ",";
					
					Message = Message + "下車地址";
				}
				
				if(PayReason.equals(""))
				{
					if(Message.equals("")) Message = Message + "" + "請輸入";
					else Message = Message + ",";
					
					Message = Message + "事由";
				}
				
				// Any empty field stops here and leaves the dialog open so the user can correct
				// it.
				if(!Message.equals(""))
				{
					showMessage(Message);
					return;
				}
				
				if(dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
				
				// The request is '^'-joined key=value pairs between "%" and "$". For example, job
				// J1 with inputs A, B and R gives
				// "%Act=CompanyPay^SubAct=FillAddress^JobID=J1^CombineAddress=A^Destination=B^PayReason=R$".
				String Request = "%";
				Request = Request + "Act=" + "CompanyPay";
				Request = Request + "^" + "SubAct=" + "FillAddress";
				Request = Request + "^" + "JobID=" + jobID;
				Request = Request + "^" + "CombineAddress=" + CombineAddress;
				Request = Request + "^" + "Destination=" + Destination;
				Request = Request + "^" + "PayReason=" + PayReason;
				Request = Request + "$";
				
				new RequestTask(context, Request, "請稍後", "設定紀錄中。").start();
				return;
			}
		});
		
		dialog = builder.show();
		
		return;
	}
	
	/**
	 * Splits Response on recordSeparator, strips startMarker from each package, decrypts it with
	 * AesCipher and reads its '^'-separated key=value pairs. Only Act, SubAct, Result, Reason,
	 * Rows, RecordList and JobList are kept. Listed keys are skipped explicitly, and unknown keys
	 * have no effect. The returned bundle's isBreak is Act.equals(ActKey) when the reply is
	 * handled, and false otherwise.
	 */
	@Override
	public Bundle parseResponse(String Response,String ActKey,String SubActKey,boolean isDisplay)
	{
		NetworkService.log("ActKey",ActKey);
		
		// The wait dialog is closed before parsing, so it closes even if parsing throws.
		closeWaitDialog(SubActKey);
		
		Bundle bundle = new Bundle();
		
		// Any exception from decryption, splitting or number parsing is caught at the end and
		// logged, and it forces isBreak to false.
		try
		{
			List bundleList = new ArrayList();
			
			String Act = "";
			String SubAct = "";
			
			String Result = "";
			String Reason = "";
			
			String RecordList = "";
			
			String Rows = "";
			
			String packages[] = Response.split(recordSeparator);
			
			for(int i = 0, l = packages.length; i < l; i++)
			{
				// Once a package sets Act equal to a non-empty ActKey, the remaining packages are
				// skipped. With an empty ActKey, every package is read, and later values overwrite
				// earlier ones.
				if(!ActKey.equals("") && Act.equals(ActKey)) break;
				
				String pack = packages[i];
				
				pack = pack.replaceAll(startMarker, "");
				String p = AesCipher.decrypt(pack, null);
				
				NetworkService.log("Read", p);
				
				String params[] = p.split("\\^");
				
				for(int j = 0, len = params.length; j < len; j++)
				{
					String s = params[j];
					
					// The pair is split at the first '=' only, so values may contain '='. For
					// example, "Reason=a=b" gives the key Reason and the value "a=b".
					int index = s.indexOf("=");
					
					if(index == -1) continue;
					
					String[] pairs = new String[2];
					pairs[0] = s.substring(0, index);
					pairs[1] = s.substring(index + 1);
					
					String key = pairs[0];
					String value = pairs[1];
					
					if(key.equals("Act")) Act = value;
					else if(key.equals("Result")) Result = value;
					else if(key.equals("Reason")) Reason = value;
					else if(key.equals("Fleet") || key.equals("CallNo") || key.equals("VehicleID") || key.equals("JobID") || key.equals("IsReserve")) continue;
					else if(key.equals("Rows")) Rows = value;
					else if(key.equals("AppointDT") || key.equals("RspExpectMins") || key.equals("PnrName") || key.equals("PnrTitle") || key.equals("PnrCompany") || key.equals("Email") || key.equals("LastFour")) continue;
					else if(key.equals("JobList"))
					{
						// Rows must already have been read from an earlier pair. Otherwise
						// parseInt("") throws, and the catch below returns isBreak false.
						int rows = Integer.parseInt(Rows);
						
						if(rows >= 1)
						{
							// Rows are '*'-separated, fields '|'-separated, key and value '`'-separated
							String[] rowsPackages = value.split("\\*");
							
							for(String p2 : rowsPackages)
							{
								Bundle bundle2 = new Bundle();
								
								String params2[] = p2.split("\\|");
								
								for(String s2 : params2)
								{
									String pairs2[] = s2.split("\\`");
									
									if(pairs2.length >= 2) bundle2.putString(pairs2[0], pairs2[1]);
								}
								
								bundleList.add(bundle2);
							}
						}
					}
					else if(key.equals("BlackList")) continue;
					else if(key.equals("RecordList")) RecordList = value;
					else if(key.equals("Shuttle") || key.equals("ShuttleService") || key.equals("ShuttleSpecialNotice") || key.equals("MTPInfoList")) continue;
					else if(key.equals("CarColor") || key.equals("CarModel") || key.equals("CarBrand") || key.equals("Driver1PicURL") || key.equals("CarPicURL") || key.equals("License1PicURL") || key.equals("Amount")) continue;
					else if(key.equals("SubAct")) SubAct = value;
					else if(key.equals("TPMerchantID") || key.equals("AndroidMerchantPKey") || key.equals("AppOSMerchantID") || key.equals("PayConfirmNo")) continue;
					else if(key.equals("CombineAddress") || key.equals("Destination") || key.equals("PayReason")) continue;
				}
			}
			
			// A reply is handled only when no ActKey was requested or the parsed Act matches it.
			if(ActKey.equals("") || Act.equals(ActKey))
			{
				bundle.putBoolean("isBreak", Act.equals(ActKey));
				
				if(Act.equals("TapPay") || Act.equals("CompanyPay") || Act.equals("MeNGoPay"))
				{
					if(SubAct.equals("GetPayRecords") || SubAct.equals("DirectPay_GetPayRecords"))
					{
						List transactionList = new ArrayList();
						
						if(!RecordList.equals(""))
						{
							// Each '*'-separated record becomes one Bundle of '`'-separated key
							// and value pairs. For example, "JobID`1|Destination`B*JobID`2" gives
							// {JobID:1, Destination:B} and {JobID:2}. Only the first two '`'
							// pieces are used, and pieces without a '`' are dropped.
							String packages1[] = RecordList.split("\\*");
							
							for(String s : packages1)
							{
								Bundle bundle1 = new Bundle();
								
								String params1[] = s.split("\\|");
								
								for(String s1 : params1)
								{
									String pairs1[] = s1.split("\\`");
									
									if(pairs1.length >= 2) bundle1.putString(pairs1[0], pairs1[1]);
								}
								
								// Records that yield no pairs are left out, so an all-malformed
								// RecordList leads to the empty-list dialog.
								if(bundle1.keySet().size() > 0) transactionList.add(bundle1);
							}
						}
						
						if(transactionList.size() > 0)
						{
							final TransactionListAdapter transactionListAdapter = new TransactionListAdapter(context, transactionList);
							
							// Only CompanyPay records are clickable. Any other act clears the
							// listener and marks the adapter non-interactive.
							if(act.equals("CompanyPay"))
							{
								listView.setOnItemClickListener(itemClickListener);
								transactionListAdapter.setInteractive(true);
							}
							else
							{
								listView.setOnItemClickListener(null);
								transactionListAdapter.setInteractive(false);
							}

							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									listView.setAdapter(transactionListAdapter);
								}
							});
						}
						else
						{
							// When there are no records, a notice dialog is shown, and its close
							// button finishes the activity.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									AlertDialog.Builder dialog = new AlertDialog.Builder(context);
									
									dialog.setTitle("通知");
									dialog.setMessage("無任何交易記錄");
									dialog.setNegativeButton("關閉", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											finish();
										}
									});
									dialog.show();
								}
							});
						}
					}
					else if(SubAct.equals("FillAddress"))
					{
						// A Result of "0" counts as success. Any other value shows the server's
						// Reason.
						if(Result.equals("0"))
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showConfirmDialog(R.drawable.send_complete, "", "設定成功。", "", "確定", null, new TagClickListener()
									{
										@Override
										public void onClick(View v)
										{
											super.onClick(v);
											
											// The list is cleared and the original act and subAct
											// query is sent again, so the updated records come
											// back through parseResponse.
											listView.setAdapter(null);
											
											String Request = "%";
											Request = Request + "Act=" + act;
											Request = Request + "^" + "SubAct=" + subAct;
											Request = Request + "$";
											
											new RequestTask(context, Request, "請稍後", "查詢中...").start();
										}
									});
								}
							});
						}
						else showMessage(Reason);
					}
					else
					{
						// For other SubActs, a message is shown only when the server sent a
						// non-empty Reason.
						if(!Reason.equals(""))
						{
							showMessage(Reason);
						}
					}
				}
				else bundle.putBoolean("isBreak", false);
			}
			else bundle.putBoolean("isBreak", false);
			
		}catch(Exception e){NetworkService.log("Ex", e.getMessage());if(bundle.containsKey("isBreak")) bundle.remove("isBreak");bundle.putBoolean("isBreak", false);}
		return bundle;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_historypay);
		
		initActivity();
		
		listView = (ListView) findViewById(R.id.listView);
		
		extras = getIntent().getExtras();
		
		// Both Act and SubAct extras must be present. Otherwise no request is sent and the list
		// stays empty.
		if(extras != null && extras.containsKey("Act") && extras.containsKey("SubAct"))
		{
			act = extras.getString("Act");
			subAct = extras.getString("SubAct");
			
			listView.setAdapter(null);
			
			String Request = "%";
			Request = Request + "Act=" + act;
			Request = Request + "^" + "SubAct=" + subAct;
			Request = Request + "$";
			
			new RequestTask(context, Request, "請稍後", "查詢中...").start();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Collects the value of the Reason column, read through readColumn, from each PayReason row in
	 * cursor order. The loop ends when the cursor position reaches the row count, so an empty
	 * table gives an empty list. Any exception returns whatever was collected so far, possibly
	 * nothing.
	 */
	public List loadPayReasons()
	{
		List payReasonList = new ArrayList();
		
		try
		{
			Cursor cursor = DatabaseUtil.query(context, "SELECT * FROM PayReason");
			
			int rowTotal = cursor.getCount();
			cursor.moveToFirst();
			
			while(cursor.getPosition() != rowTotal)
			{
				int columnTotal = cursor.getColumnCount();
				
				for(int i=0;i<columnTotal;i++)
				{
					String columnName = cursor.getColumnName(i);
					String value = readColumn(cursor, columnName, i);
					
					if(columnName.equals("Reason")) payReasonList.add(value);
				}
				
				// Without this step the position never reaches rowTotal and the loop would not
				// end.
				cursor.moveToNext();
			}
			
			cursor.close();
		}catch(Exception e){};
		
		return payReasonList;
	}
}
