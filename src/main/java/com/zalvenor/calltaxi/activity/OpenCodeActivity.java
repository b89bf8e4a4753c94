/*
 * Handles account activation after registration. It shows the pending name, phone and reason saved
 * in the NewRegister preferences and lets the user verify an activation code, request a new one,
 * or restart registration. Button handlers build caret-separated request strings and start a
 * RequestTask, while parseResponse decodes server replies and reacts to four Act values. A
 * successful verification copies the pending credentials into the Account preferences, clears
 * NewRegister and closes the activity.
 */
package com.zalvenor.calltaxi.activity;

import app.util.AesCipher;
import app.util.ClickFeedbackTask;
import app.util.TagClickListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

/**
 * 開通帳戶
 */
public class OpenCodeActivity extends BaseActivity 
{
	
	TextView nameView = null;
	TextView phoneView=null;
	
	TextView reasonView = null; //註冊失敗原因
	
	EditText openCodeInput=null;
	Button verifyButton = null;
	
	TextView requestCodeView = null;
	
	Button registerButton = null;
	
	Bundle extras = null;
	
	
	
	
	//================================================================================
	// Override            handleResponse(String response,final String expectAct,...)           
	//================================================================================
	@Override
	public Bundle parseResponse(String response ,final String expectAct, String subAction, boolean exclude) 
	{
		
		// Returned to the caller carrying a single isBreak flag.
		Bundle bundle = new Bundle();
		
		
		try
		{
			String act="";
			String result="";
			String reason="";
			
			String email="";
			
			String pnrPhone = "";
			
			String machineSMSPhoneNo="";
			String machineSMSContent="";
			
			// Each record is stripped of startMarker (treated as a regular expression by
			// replaceAll), decrypted, then split into key=value fields on carets.
			String records[] = response.split(recordSeparator);
			
			for(String s:records)
			{
				//已取得期望的Act時停止
				if(!expectAct.equals("") && act.equals(expectAct)) break;				
				
				s = s.replaceAll(startMarker, "");									
				
				s = AesCipher.decrypt(s,null);
				
				String fields[]=null;
				// A record with no caret, even a lone key=value pair, yields no fields, though it
				// is still logged below.
				if(s.indexOf("^")!=-1)
				{
					fields = s.split("\\^");
					
					for(String f:fields)
					{
						// Splits at the first equals sign only, so "Reason=x=y" gives key Reason
						// and value "x=y".
						int idx_1 = f.indexOf("=");
						if(idx_1!=-1)
						{
							// A key repeated in a later record overwrites the earlier value; PnrID
							// is written at once to the shared NetworkService.passengerId.
							String key=f.substring(0,idx_1);
							String value=f.substring(idx_1+1);
							
							//Result 
							if(key.equals("PnrID"))
							{
								//Set pnrId
								NetworkService.passengerId = value;
							}
							else if(key.equals("Act"))
							{
								act = value;
							}
							else if(key.equals("Result"))
							{
								result=value;
							}
							else if(key.equals("Reason"))
							{
								reason = value;
							}
							else if(key.equals("Email"))
							{
								email = value;
							}
							else if(key.equals("PnrPhone") || key.equals("SMSPhoneNo"))
							{
								// PnrPhone and SMSPhoneNo fill the same variable, and whichever
								// comes last wins.
								pnrPhone=value;
							}
							else if(key.equals("SMSMachinePhoneNo"))						
							{
								machineSMSPhoneNo=value;
							}
							else if(key.equals("SMSContent"))						
							{
								machineSMSContent=value;
							}
						}
					}					
				}
				
				NetworkService.log("Act",s);
			}
			
			// Ends true only when expectAct is non-empty, equals the parsed Act, and that Act is
			// one of the four handled below; the final else clears it for any other Act.
			boolean isBreak=act.equals(expectAct);
			
			
			int icon = R.drawable.icon_success;
			
			// With an empty expectAct any parsed Act is handled; otherwise only the expected one.
			if(expectAct.equals("") || isBreak)
			{
				if(act.equals("VerifyOpenCode"))
				{
					//顯示結果
					if(result.equals("0"))
					{
						// Result "0" is success here; an empty server reason is replaced by a
						// default message.
						if(reason.equals("")) reason="開通成功，您的帳戶已可使用。";
						icon = R.drawable.icon_success;
						
						// The credential copy lives in this listener, which is handed to
						// showMessage, rather than running immediately.
						TagClickListener listener = new TagClickListener() 
						{								
							@Override
							public void onClick(View v) 
							{
								super.onClick(v);
								
								//recover
								SharedPreferences sp = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);
								
								//get
								String pnrName = sp.getString("PnrName", "");
								String pnrPhone = sp.getString("PnrPhone", "");								
								String pnrPwd = sp.getString("PnrPwd", "");
								String countryCode = sp.getString("CountryCode", ""); 
								
								SharedPreferences sp1=getSharedPreferences("Account", Context.MODE_PRIVATE);
								// Each value is written with its own editor; PnrPhone is stored
								// under PhoneNum, PnrPwd under PassWord, and isAuto is set true.
								sp1.edit().putString("PnrName", pnrName).apply();
								sp1.edit().putString("PhoneNum", pnrPhone).apply();
								sp1.edit().putString("PassWord", pnrPwd).apply();
								sp1.edit().putString("CountryCode", countryCode).apply();
								sp1.edit().putBoolean("isAuto",true).apply();

								
								// NewRegister is cleared only after its values have been copied
								// into Account above.
								Editor editor = sp.edit();
								editor.clear();
								editor.commit();								
								
								//close
								finish();								
							}
						};
						
						showMessage(icon,"",reason,listener);
					}
					else
					{
						icon = R.drawable.icon_warning;										
						// Failure shows the server's reason as is, which may be empty.
						showMessage(icon,"",reason,null);						
					}
					
					
					
				}
				else if(act.equals("RequestPassword"))
				{
					if(result.equals("0"))
					{
						if(reason.equals(""))
						{
							// An empty reason gets a default text that names the returned email
							// when one was sent.
							if(!email.equals(""))
							{
								reason="查詢成功，密碼已送至您的信箱:\r\n"+email+"。";
							}
							else
							{
								reason="查詢成功，密碼已送至您的信箱。";
							}
						}						
						
					}
					else
					{
						// Any result other than "0" switches to the warning icon and keeps the
						// server's reason.
						icon = R.drawable.icon_warning;
					}
					
					showMessage(icon,reason);
				}
				else if(act.equals("GiveMeActivateSMSContent"))
				{
					// Copied into finals so the posted dialog and its button handler can use them.
					final String message = machineSMSContent;
					final String smsPhone = machineSMSPhoneNo;
					
					// The dialog is built inside handler.post, so it runs on the handler's thread
					// rather than the one parsing the reply.
					handler.post(new Runnable() {
						
						@Override
						public void run() 
						{
							//send sms
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
														
							builder.setTitle(R.string.register_sms_title);
							builder.setMessage(message);
							
							builder.setPositiveButton(R.string.sms_forward_button, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									try
									{
										// Opens an SMS composer addressed to the URI-encoded
										// number, with the content prefilled as the message body.
										Intent smsIntent=new Intent(Intent.ACTION_SENDTO);
										smsIntent.setData(Uri.parse("smsto:"+Uri.encode(smsPhone)));
										smsIntent.putExtra("sms_body", message);									
										
										startActivity(smsIntent);
									}
									catch(Exception ex)
									{
										try
										{
											// If starting the composer throws, the same intent is
											// tried once more; a second failure shows a long toast
											// instead.
											Intent smsIntent=new Intent(Intent.ACTION_SENDTO);
											smsIntent.setData(Uri.parse("smsto:"+Uri.encode(smsPhone)));
											smsIntent.putExtra("sms_body", message);									
											
											startActivity(smsIntent);
										}
										catch(Exception ex1)
										{										
											Toast.makeText(context, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
										}
									}
									
								}
							});
							
							builder.setNegativeButton(R.string.sms_dont_forward_button, null);
							
							builder.show();										
						}
					});
					
					
				}
				else if(act.equals("RequestOpenCode"))
				{
					//show result
					if(result.equals("0"))
					{
						//success
						if(reason.equals(""))
						{
							reason="索取開通碼成功。";
						}
						
						final String message = reason;						
												
						
						// runOnUiThread keeps the dialog on the UI thread whichever thread calls
						// parseResponse.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								showConfirmDialog(R.drawable.icon_success, "傳送成功!", message, "", "確定", null, null);										
							}
						});						
						
					}
					else
					{
						//failed
						//清除
						if(result.equals("3"))
						{
							// Result "3" also wipes the pending NewRegister data before the
							// failure dialog; other failures keep it.
							SharedPreferences sp = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);								
							
							Editor editor = sp.edit();
							
							editor.clear();
							editor.commit();								
						}						
						
						final String message = reason;
						
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								showConfirmDialog(R.drawable.icon_error, "傳送失敗!", message, "", "確定", null, null);										
							}
						});						
						
					}					
				}				
				else
				{
					isBreak=false;
				}
				
			}
						
			bundle.putBoolean("isBreak", isBreak);
			
		}
		catch(Exception ex)
		{
			// Any exception during parsing or handling forces isBreak to false, replacing any
			// value set earlier.
			NetworkService.log("Ex", ex.getMessage());
			
			if(bundle.containsKey("isBreak"))
			{
				bundle.remove("isBreak");
			}
			
			bundle.putBoolean("isBreak", false);
		}
		
		return bundle;
	}

	
	
	
	
	//================================================================================
	// A            onCreate            
	//================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_open_code);
		
		initActivity();
		
		nameView = (TextView)findViewById(R.id.textView1);
		phoneView = (TextView)findViewById(R.id.textView2);
		
		reasonView = (TextView)findViewById(R.id.textView3);
		
		openCodeInput=(EditText)findViewById(R.id.editText4);
		verifyButton = (Button)findViewById(R.id.buttonVerify);
		
		requestCodeView = (TextView)findViewById(R.id.textView5);
		
		registerButton = (Button)findViewById(R.id.button2);
		
		
		//讀取帶過來的資料
		extras = getIntent().getExtras();
		 
		//recover
		SharedPreferences sp = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);
		
		//get
		final String name = sp.getString("PnrName", "");
		// Name, phone, country code and reason come from the pending registration saved in
		// NewRegister, not from the intent; an absent key reads as an empty string.
		final String phone = sp.getString("PnrPhone", "");		
		
		String countryCode = sp.getString("CountryCode", "");
		
		String reason = sp.getString("Reason", "");
		
		
		//顯示
		nameView.setText(name);
		phoneView.setText(phone);
		reasonView.setText(reason);
		
		verifyButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{				
				new ClickFeedbackTask(v).start();
				
				String openCode = openCodeInput.getText().toString();
				
				// An empty code shows a warning and sends nothing.
				if(!openCode.equals(""))
				{
					//傳送資料至 server
					String data = "";
					// Builds a request such as
					// "%Act=VerifyOpenCode^CountryCode=C^PnrPhone=P^OpenCode=1234$": a % start,
					// caret-separated key=value fields and a $ end. The Act name matches a branch
					// in parseResponse.
					data += "%Act=VerifyOpenCode";					
					data += "^CountryCode="+countryCode;
					data += "^PnrPhone="+phone;
					data += "^OpenCode="+openCode;
					data += "$";
					
					RequestTask send = new RequestTask(context,data);
					// RequestTask is started as a thread, so onClick returns without waiting for
					// the reply.
					send.start();
				}
				else
				{
					showConfirmDialog(R.drawable.icon_warning, "請輸入開通碼", "", "", "確定", null, null);								
				}
				
			}
		});
		
		requestCodeView.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{					
				new ClickFeedbackTask(v).start();					
								
				
				//索取開通碼
				String data = "";
				// Same format without an open code; parseResponse answers the RequestOpenCode Act
				// with a success or failure dialog.
				data += "%Act=RequestOpenCode";				
				data += "^CountryCode="+countryCode;
				data += "^PnrPhone="+phone;
				data += "$";
				
				RequestTask send = new RequestTask(OpenCodeActivity.this.context,data);
				send.start();
				
			}
		});
		
		
		registerButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{		
				new ClickFeedbackTask(v).start();							
				
				//清除註冊資訊
				SharedPreferences sp = getSharedPreferences("NewRegister", Context.MODE_PRIVATE);								
				
				// Clearing NewRegister means this screen would show empty fields if reopened
				// before a new registration is saved.
				Editor editor = sp.edit();
				
				editor.clear();
				editor.commit();				
				
				Intent intent = new Intent();
				intent.setClass(context, RegisterActivity.class);
				openActivity(intent,0);

				
				finish();				
			}
		});
		 
		
	}
	
	
	
	

	
	
	//================================================================================
	// C            onDestroy()            
	//================================================================================
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
	}





}
