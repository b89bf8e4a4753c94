/*
 * Shows the user's taxi blacklist and handles the server replies that load it or remove an entry.
 * onCreate binds the list view and calls loadBlackList, which clears the list and sends a
 * GetMyBlackList request through RequestTask. parseResponse decrypts each reply record and reads
 * its key=value fields. For the awaited act, it fills the list or shows a removal result dialog,
 * and confirming that dialog reloads the list. It returns a Bundle whose isBreak flag reports
 * whether that act was matched and handled.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.BlackListAdapter;
import app.util.AesCipher;
import app.util.TagClickListener;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class BlackTaxiActivity extends BaseActivity {
	ListView listView = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blacktaxi);
		
		initActivity();
		
		listView = (ListView)findViewById(R.id.listView);
		
		loadBlackList();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	private void loadBlackList() {
		listView.setAdapter(null);
		
		String act = "%Act=GetMyBlackList$";
		
		sendRequest(act, "請稍後", "正在查詢黑名單。");
	}
	
	public void sendRequest(String act, String title, String desc) {
    	RequestTask task = new RequestTask(context, act, title, desc);
    	task.start();
    }
	
	@Override
	public Bundle parseResponse(String responseStr, String serverAct, String title, boolean showWaitDialog) {
		NetworkService.log("ActKey", serverAct);
		
		// The wait dialog is closed before parsing, so it goes away even when parsing throws.
		closeWaitDialog(title);		
		
		Bundle response = new Bundle();
		
		try {
			String act = "", result = "", reason = "", rows = "";
			List blackList = new ArrayList();
			String blackListStr = "";
			
			String[] array = responseStr.split(recordSeparator);
			
			for (int x = 0; x < array.length; x++) {
				String str = array[x];
				
				// This check runs before each record is parsed, so once a record sets act to
				// serverAct the rest are skipped. For records A, B with Act=GetMyBlackList, and C,
				// the loop parses A and B and stops at C. act carries over between records, so a
				// record without Act keeps the earlier value.
				if (serverAct.equals("") == false) {
					if (act.equals(serverAct) == true)
						break;
				}
				
				str = str.replaceAll(startMarker, "");
				str = AesCipher.decrypt(str, null);
				
				NetworkService.log("Read", str);
				
				// Fields are split by ^ and each is split at its first =, so
				// "Act=GetMyBlackList^Result=0" sets act and result. A value may itself contain =,
				// and pieces without = are ignored.
				String[] ary = str.split("\\^");
				
				for (int i = 0; i < ary.length; i++) {
					String v = ary[i];
					
					int mark = v.indexOf("=");
					
					if (mark != -1) {	    		
			    		String key = v.substring(0, mark);
			    		String value = v.substring(mark + 1);	    		
			    		
			    		if (key.equals("Act")) act = value;
			    		else if (key.equals("Result")) result = value;
			    		else if (key.equals("Reason")) reason = value;
			    		else if (key.equals("Fleet")) {}
			    		else if (key.equals("CallNo")) {}
			    		else if (key.equals("VehicleID")) {}
			    		else if (key.equals("JobID")) {}
			    		else if (key.equals("IsReserve")) {}
			    		else if (key.equals("Rows")) rows = value;
			    		else if (key.equals("AppointDT")) {}
			    		else if (key.equals("RspExpectMins")) {}
			    		else if (key.equals("PnrName")) {}
			    		else if (key.equals("PnrTitle")) {}
			    		else if (key.equals("PnrCompany")) {}
			    		else if (key.equals("Email")) {}
			    		else if (key.equals("LastFour")) {}
			    		else if (key.equals("JobList")) {
			    			// JobList entries are split by *, their fields by |, and key from
			    			// value by a backtick. rows must already hold a number from an earlier
			    			// Rows field, or parseInt throws and the catch returns isBreak false.
			    			if (Integer.parseInt(rows) >= 1) {
			    				String[] list = value.split("\\*");
			    				
			    				for (int j = 0; j < list.length; j++) {
			    					String listStr = list[j];
			    					
			    					Bundle info = new Bundle();
			    					
			    					String[] itemArray = listStr.split("\\|");
					    			
					    			for (int s = 0; s < itemArray.length; s++) {
					    				String item = itemArray[s];
					    				
					    				String[] itemValueArray = item.split("\\`");
					    				
					    				if (itemValueArray.length < 2)
					    					continue;
					    				
					    				String itemKey = itemValueArray[0];
							    		String itemValue = itemValueArray[1];
							    		
							    		info.putString(itemKey, itemValue);
					    			}
			    					
			    					blackList.add(info);
			    				}
			    			}
			    		}
			    		else if (key.equals("BlackList")) blackListStr = value;
			    		else if (key.equals("RecordList")) {}
			    		else if (key.equals("Shuttle")) {}
			    		else if (key.equals("ShuttleService")) {}
			    		else if (key.equals("ShuttleSpecialNotice")) {}
			    		else if (key.equals("MTPInfoList")) {}
			    		else if (key.equals("CarColor")) {}
			    		else if (key.equals("CarModel")) {}
			    		else if (key.equals("CarBrand")) {}
			    		else if (key.equals("Driver1PicURL")) {}
			    		else if (key.equals("CarPicURL")) {}
			    		else if (key.equals("License1PicURL")) {}
			    		else if (key.equals("Amount")) {}
			    		else if (key.equals("SubAct")) {}
			    		else if (key.equals("TPMerchantID")) {}
			    		else if (key.equals("AndroidMerchantPKey")) {}
			    		else if (key.equals("AppOSMerchantID")) {}
			    		else if (key.equals("PayConfirmNo")) {}
					}
				}
			}
			
			// true only when the awaited act was received and handled here
			boolean isBreak = act.equals(serverAct);
			
			if (serverAct.equals("") == true || isBreak == true) {
				if (act.equals("GetMyBlackList") == true) {
					// 請求黑名單
					
					blackList = new ArrayList();
					
					// This uses the same layout as JobList, but fields with an empty key or value
					// are dropped. An entry is kept only if it has ID, Fleet, CallNo and
					// VehicleID, so "ID`5|Fleet`A|CallNo`12|VehicleID`X*ID`6" yields one entry.
					String[] array2 = blackListStr.split("\\*");
					
					for (int i2 = 0; i2 < array2.length; i2++) {
						String str2 = array2[i2];
						
						Bundle info = new Bundle();
						
						String[] itemArray2 = str2.split("\\|");
		    			
		    			for (int s1 = 0; s1 < itemArray2.length; s1++) {
		    				String item2 = itemArray2[s1];
		    				
		    				String[] itemValueArray2 = item2.split("\\`");
		    				
		    				if (itemValueArray2.length < 2)
		    					continue;
		    				
		    				String itemKey = itemValueArray2[0];
				    		String itemValue = itemValueArray2[1];
				    		
				    		if (itemKey.equals("") == true || itemValue.equals("") == true)
				    			continue;
				    		
				    		info.putString(itemKey, itemValue);
		    			}
		    			
		    			if (info.containsKey("ID") == true && info.containsKey("Fleet") == true && info.containsKey("CallNo") == true && info.containsKey("VehicleID") == true)
		    				blackList.add(info);
					}
					
					// blackList is reassigned above, so the anonymous Runnable needs this copy,
					// which is never reassigned, to capture it.
					List blackListFinal = blackList;
					
					// Posted with runOnUiThread so the view changes run on the UI thread whichever
					// thread calls parseResponse.
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
							BlackListAdapter adapter = new BlackListAdapter(context, blackListFinal);
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(null);
							
							// With no entries, the user is told there is no record, and dismissing
							// the message finishes the activity.
							if (blackListFinal.size() == 0)
								showMessage(R.drawable.icon_question, "查無黑名單紀錄", "若要新增請至乘車紀錄新增。", new TagClickListener() {
						    		@Override
									public void onClick(View view) {
										super.onClick(view);
										finish();
									}
						    	});
					    }
					});
				}
				else if (act.equals("RemoveMyBlackList") == true) {
					// 移除黑名單
					
					if (result.equals("0") == true) {
						// Result 0 means success, and a non-empty Reason replaces the default
						// text.
						String message = (reason.equals("") == true) ? "移除成功。" : reason;
						
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
								listView.setAdapter(null);
								// Confirming reloads the list, which stays empty until the new
								// reply arrives.
								showConfirmDialog(R.drawable.icon_success, "", message, "", "確定", null, new TagClickListener() {
						    		@Override
									public void onClick(View view) {
										super.onClick(view);
										loadBlackList();
									}
						    	});
						    }
						});
					}
					else {
						String message = (reason.equals("") == true) ? "移除失敗。" : reason;
						
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
								listView.setAdapter(null);
								showConfirmDialog(R.drawable.icon_error, "", message, "", "確定", null, new TagClickListener() {
						    		@Override
									public void onClick(View view) {
										super.onClick(view);
										loadBlackList();
									}
						    	});
						    }
						});
					}
				}
				else
					isBreak = false;
			}
			
			// Acts handled by neither branch reset isBreak to false, so with an empty serverAct it
			// is always false.
			response.putBoolean("isBreak", isBreak);
		}
		catch (Exception err) {
			// Any failure while parsing, such as a non-numeric Rows value, is logged and reported
			// as isBreak false.
			NetworkService.log("Ex", err.getMessage());
			
			if (response.containsKey("isBreak") == true)
				response.remove("isBreak");
			
			response.putBoolean("isBreak", false);
		}
		
		return response;
	}
}
