/*
 * Hosts a two-page account screen whose ViewPager holds a passenger-details page and a password
 * page. updatePnrData, changePassword and confirmDeleteAccount validate input and start a
 * RequestTask with a "%Act=...^Name=Value$" request string. Server replies come back through
 * parseResponse, which decrypts each record, picks out fields by name and, for ChangePassword,
 * ChangePnrData, GetPnrData and DeleteAccount, updates the "Account" preferences, shows a message
 * and refreshes the fragments on the UI thread. The public profile fields and newPassword carry
 * state from the request side over to the reply side.
 */
package com.zalvenor.calltaxi.activity;

import app.information.ContactInfoFragment;
import app.information.PassengerInfoFragment;

import app.util.AesCipher;
import app.util.TagClickListener;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class InformationActivity extends BaseActivity {
	private TabLayout tabLayout;
	private ViewPager viewPager;
	/**
	 * Both fragments are created in onCreate and used later by the reply Runnables in
	 * parseResponse, so parseResponse relies on onCreate having run first.
	 */
	PassengerInfoFragment profileFragment=null;
	ContactInfoFragment passwordFragment=null;

	/**
	 * These five fields are filled only by a successful GetPnrData reply, and then handed to
	 * profileFragment.populate.
	 */
	public String pnrName="";
	public String email="";
	public String pnrTitle="";
	public String pnrCompany="";
	public String birthday="";

	/**
	 * Set by changePassword just before the request is sent, then copied into
	 * NetworkService.password and preferences when the ChangePassword reply succeeds; a reply with
	 * no earlier changePassword call would store "".
	 */
	public String newPassword="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_information);
		
		initActivity();//統一標頭化
		
		viewPager = findViewById(R.id.viewpager_aainformation);
		tabLayout = findViewById(R.id.tabs_aainformation);
		tabLayout.setBackgroundResource(R.color.main_color_500);
		tabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
		 
		//顯示Tabpage,新增Fragment
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		profileFragment=new PassengerInfoFragment(activity,"編輯個人資料");
		passwordFragment=new ContactInfoFragment(activity,"密碼設定");
		// The order of addFragment calls must match the titles array: page 0 is the profile page
		// and page 1 is the password page.
		adapter.addFragment(profileFragment);
		adapter.addFragment(passwordFragment);
		viewPager.setAdapter(adapter);
		// Called after setAdapter so that the tabs are built from the adapter's getCount and
		// getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		onTabsReady();//tabs與viewpager設置完成之後會呼叫這個function可做一些延伸處理 
	}
 
	//Tab Page Adapter
	public class TabPagerAdapter extends FragmentPagerAdapter {
		private final List fragments = new ArrayList();
		/**
		 * getPageTitle indexes this array by position, so adding a third fragment would make
		 * getPageTitle(2) throw ArrayIndexOutOfBoundsException.
		 */
		private String titles[] = new String[] {"編輯個人資料", "密碼設定"};
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return fragments.size();
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
		@Override
		public Fragment getItem(int position) {
			return (Fragment) fragments.get(position);
		} 
		public void addFragment(Fragment fragment) {
			fragments.add(fragment);
		}
	}   

	/**
	 * Empty hook that onCreate calls last, once the tabs and pager are wired; a subclass can
	 * override it.
	 */
	public void onTabsReady(){
		
	};
	
 

	/**
	 * Splits dataString into records with recordSeparator, strips startMarker, AES-decrypts each
	 * record and splits it on '^' into Name=Value columns. The variables live across records, so a
	 * later record overwrites an earlier one's values. The returned Bundle holds only isBreak:
	 * true when ReturnAct was matched and handled, false to let the reply pass on. An empty
	 * ReturnAct means whatever Act arrives is handled.
	 */
	@Override
	public Bundle parseResponse(String dataString, String ReturnAct, String BundleData, boolean is_get) {//回應主動端
		NetworkService.log("ActKey", ReturnAct);
		// sbundle holds the data sent with the request, not the reply; the ChangePnrData branch
		// saves values from it.
		Bundle sbundle = parseBundle(BundleData);//執行端傳遞訊息
		Bundle rbundle=new Bundle();
		try {
			String[]  resultRowsArray;
			List<Bundle> joblist = new ArrayList<Bundle>();
            String rows="";
            String mAct="",mResult="",mReason="",pnrname="",email="",pnrtitle="",pnrcompany="",birthday="";
            resultRowsArray = dataString.split(recordSeparator);//分隔每一筆
            for (String resultRowData : resultRowsArray) {//處理每一筆內容
				// Checked at the top of the loop, so the record that carried the awaited Act is
				// fully parsed and only the records after it are skipped.
				if (!ReturnAct.equals("") && mAct.equals(ReturnAct))  break;
                String rowData = AesCipher.decrypt(resultRowData.replaceAll(startMarker, ""),null);
        		NetworkService.log("Read", rowData);
                String[]  resultArray = rowData.split("\\^");//分隔每筆資料柱列
                for (String resultColData : resultArray) {//處理每個資料柱列
                	// Splits at the first '=' only: "Email=a=b" gives name "Email" and value
                	// "a=b", while a column with no '=' gets an empty name and matches no branch.
                	int dp=resultColData.indexOf("=");
                    String ColName = (dp!=-1) ? resultColData.substring(0,dp) : "";
                	String ColData = (dp!=-1) ? resultColData.substring(dp+1) : "";
                	if (ColName.equals("Act")) {//回應指令代碼
                		mAct=ColData;
                	} else if (ColName.equals("Result"))	{//回應結果
						mResult=ColData; 
					} else if (ColName.equals("Reason")) { //回應訊息
						mReason=ColData; 
					} else if (ColName.equals("Fleet") || ColName.equals("CallNo") || ColName.equals("VehicleID") || ColName.equals("JobID") || ColName.equals("IsReserve")) {//回應命令代碼
					} else if (ColName.equals("Rows")) { //回應總ROW數+ 
						rows = ColData; 
					} else if (ColName.equals("AppointDT") || ColName.equals("RspExpectMins")) {
					} else if (ColName.equals("PnrName"))  {     
						pnrname=ColData;
					} else if(ColName.equals("PnrTitle"))  {     
						pnrtitle=ColData;
					} else if(ColName.equals("PnrCompany"))  {     
						pnrcompany=ColData;
					} else if(ColName.equals("Email"))  {     
						email=ColData;
					} else if(ColName.equals("JobList"))  {     
						// Rows must appear before JobList in the same reply; otherwise
						// parseInt("") throws NumberFormatException, the catch below runs, and
						// isBreak becomes false.
						if (Integer.parseInt(rows)>=1) {
							// Lines are split on '*', columns on '|', and name from value on '`'.
							// For example, "JobID`12|Fare`300*JobID`13" gives two bundles. Pieces
							// with fewer than two parts are skipped.
							String[] resultLineArray = ColData.split("\\*");//分隔每筆資料Line
							for (String LineData : resultLineArray) {//JobColumn處理
								Bundle rowBundle = new Bundle();
								String[] lineColData = LineData.split("\\|");//分隔每筆資料Line
								for (String LineColData : lineColData) {
									String[] ColDataArray = LineColData.split("\\`");
									if (ColDataArray.length >= 2) {
										String ColName2 = ColDataArray[0];
										String ColData2 = ColDataArray[1];
										rowBundle.putString(ColName2, ColData2);
									}
								}
								joblist.add(rowBundle);
							}
						}
					} else if (ColName.equals("BlackList") ||  ColName.equals("RecordList") ||  ColName.equals("Shuttle") ||  ColName.equals("ShuttleService") ||  ColName.equals("ShuttleSpecialNotice") ||  ColName.equals("MTPInfoList")) {//黑名單與歷史軌跡+班車+班車+班車
					} else if (ColName.equals("CarColor") || ColName.equals("CarModel") || ColName.equals("CarBrand") || ColName.equals("Driver1PicURL") || ColName.equals("CarPicURL") || ColName.equals("License1PicURL")) {//車資訊和車輛照片
					} else if (ColName.equals("Birthday"))  {     
						birthday=ColData;
					}
        		}
            }

			boolean isBreak = mAct.equals(ReturnAct);

			// Only an Act that was awaited, or any Act when none was awaited, is handled. The
			// three order and location acts are left for another handler.
			if ((isBreak || ReturnAct.equals("")) && !mAct.equals("GetAllMyOrders") && !mAct.equals("AllCarLocation") && !mAct.equals("CarLocation"))  {
				if (mAct.equals("ChangePassword"))  {//修改密碼
					int icon= R.drawable.ic_warning_5;
					TagClickListener tagClickListener = null;
					if (mResult.equals("0")) {
						icon= R.drawable.ic_checked_1;
						if (mReason.equals(""))  mReason="修改密碼成功。";

						// The new password is always kept in memory, but written to preferences
						// only when auto-login ("isAuto") is on.
						NetworkService.password =newPassword; //存下記憶體
						SharedPreferences sharedPreferences = getSharedPreferences("Account", MODE_PRIVATE);
						boolean isAuto = sharedPreferences.getBoolean("isAuto",false);
						if (isAuto)  {
							SharedPreferences.Editor ed = sharedPreferences.edit();
							ed.putString("PassWord", newPassword);
							ed.apply();
						}
						// Fragment views are touched only through runOnUiThread, so they change on
						// the main thread whichever thread delivers the reply.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {//改在主UI執行
								passwordFragment.clearFields();
							}
						});

						tagClickListener = new TagClickListener() {
							@Override
							public void onClick(View view) {
								super.onClick(view);
							}
						};
					}
					showMessage(icon,"",mReason,tagClickListener);
				} else if (mAct.equals("ChangePnrData")) {//更新基本資料
					int icon= R.drawable.ic_warning_5;
					TagClickListener tagClickListener = null;
					if (mResult.equals("0")) {
						icon= R.drawable.ic_checked_1;
						if (mReason.equals(""))  mReason="修改資料成功。";

						// Saves the values that were sent in the request (sbundle), writing only
						// the keys it holds; commit writes them before the profile page reloads
						// from the same preferences.
						SharedPreferences sharedPreferences = getSharedPreferences("Account", MODE_PRIVATE);
						SharedPreferences.Editor edit = sharedPreferences.edit();
						String[] sharedArray={"PnrName","PnrTitle","PnrCompany","Email","Birthday"};
						for (String item : sharedArray) {
							if (sbundle.containsKey(item)) edit.putString(item, sbundle.getString(item));
						}
						edit.commit();//執行儲存

						tagClickListener = new TagClickListener() {
							@Override
							public void onClick(View view) {
								super.onClick(view);
							}
						};

						runOnUiThread(new Runnable() {
							@Override
							public void run() {//改在主UI執行
								profileFragment.loadAccount();
							}
						});
					}
					// When the reply fails with an empty Reason, no message is shown at all.
					if (!mReason.equals(""))  showMessage(icon,"",mReason,tagClickListener);
				} else if (mAct.equals("GetPnrData"))  {//取得基本資料
					if (mResult.equals("0")) {
						// Locals with the same names shadow the email and birthday fields, which
						// is why the Runnable below reads them through InformationActivity.this;
						// only PnrName is saved to preferences.
						this.pnrName=pnrname;
						this.email=email;
						this.pnrTitle=pnrtitle;
						this.pnrCompany=pnrcompany;
						this.birthday=birthday;
						SharedPreferences sharedPreferences = getSharedPreferences("Account", MODE_PRIVATE);
						SharedPreferences.Editor edit = sharedPreferences.edit();
						edit.putString("PnrName", pnrname);
						edit.apply();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {//改在主UI執行
								profileFragment.populate(pnrName, InformationActivity.this.email, pnrTitle, pnrCompany, InformationActivity.this.birthday);
							}
						});
					} else {
						showMessage(mReason);
					}
				} else if (mAct.equals("DeleteAccount"))  {//刪除帳號
					if ((mResult.equals("0"))) {
						if (mReason.equals(""))  mReason="確定後離開APP";
						// Only after the user confirms are all "Account" preferences cleared and
						// the exitAction broadcast sent.
						showConfirmDialog(R.drawable.ic_checked_1,"刪除帳號成功",mReason,"","確定",null, new TagClickListener() {
							@Override
							public void onClick(View view) {
								super.onClick(view);
								SharedPreferences sharedPreferences = getSharedPreferences("Account", MODE_PRIVATE);
								sharedPreferences.edit().clear().commit();//清除帳號密碼
								Intent intent = new Intent(exitAction);
								sendBroadcast(intent);//收到訊息就結束
							}
						});
					} else {
						showMessage(mReason);
					}
				} else if (mAct.equals("GetMyBlackList") || mAct.equals("SetMyBlackList") || mAct.equals("RemoveMyBlackList") || mAct.equals("GetHistoryLocus") || mAct.equals("RemoveHistoryLocus") || mAct.equals("JobAccept") || mAct.equals("JobCancel") || mAct.equals("JobScore"))  {//取得與設定黑名單與歷史軌跡,訂車送出,取消,評價
				} else {
					isBreak = false;
				}
			}
			rbundle.putBoolean("isBreak", isBreak);//是否中斷
		} catch (Exception ex) { 
			NetworkService.log("Ex", ex.getMessage());
			if (rbundle.containsKey("isBreak")) rbundle.remove("isBreak");
			rbundle.putBoolean("isBreak", false);//繼續傳
		} 
		return rbundle;
	}
	/**
	 * Asks the user first, and only sends "%Act=DeleteAccount$" when they confirm; the reply is
	 * handled by the DeleteAccount branch of parseResponse.
	 */
	public void confirmDeleteAccount() {
		showConfirmDialog(R.drawable.ic_warning_5,"是否確認刪除本帳號?","確定刪除後無法回復 需重新註冊","返回","確定刪除",null, new TagClickListener() {
			@Override
			public void onClick(View view) {
				super.onClick(view);
				InformationActivity.this.new RequestTask(InformationActivity.this.activity, "%Act=DeleteAccount$","請稍後", "刪除中，請稍候...").start();
			}
		});
	}
	/**
	 * The checks run in this order: both new entries must have at least 6 characters, the old
	 * password must differ from the new one, it must equal NetworkService.password, and the two
	 * new entries must match. For example, old "abc123" with new "abc123" stops at the second
	 * check.
	 */
	public void changePassword(String oldPassword,String newPassword1,String newPassword2) {
		if (newPassword1.length()<6 || newPassword2.length()<6) {
			showMessage("錯誤:密碼至少要有6個字。");
		} else if (oldPassword.equals(newPassword1)) {
			showMessage("錯誤:原始密碼與新密碼相同");
		} else if (oldPassword.equals(NetworkService.password)) {
			if (newPassword1.equals(newPassword2)) {
				String json = "%Act=ChangePassword^PnrPhone="+NetworkService.phoneNumber+"^OldPnrPwd="+oldPassword+"^NewPnrPwd="+newPassword1+"$";
				this.newPassword=newPassword1;
				new RequestTask(activity, json,"請稍後", "修改密碼中...").start();
			} else {
				showMessage("新密碼確認錯誤");
			}
		} else {
			showMessage("原始密碼錯誤");
		}
	}
	/**
	 * Name and title are required; when both are empty, the message lists "姓名 性別". Birthday is
	 * added to the request only when it is non-empty.
	 */
	public void updatePnrData(String pnrName,String email,String pnrTitle,String pnrCompany,String birthday) {
		if ((pnrName.length()==0)||(pnrTitle.length()==0))  { //必填
			String str="";
			if (pnrName.length()==0) 	str+="姓名";
			if (pnrTitle.length()==0) {
				if (str.length()>0) str+=" ";
				str+="性別";
			}
			showMessage("錯誤:輸入格式有誤『"+str+"』");
			return;
		}
		String json = "%Act=ChangePnrData^PnrPhone="+NetworkService.phoneNumber+"^Email="+email
			+"^PnrName="+pnrName+"^PnrTitle="+pnrTitle+"^PnrCompany="+pnrCompany;
		if (! birthday.equals("")) json+="^Birthday=" + birthday;
		json+="$";
		new RequestTask(activity, json,"請稍後", "修改個人資訊中，請稍候...").start();
	}
}
