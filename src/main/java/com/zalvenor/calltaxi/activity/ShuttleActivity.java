/*
 * Lists the shuttle trips for the destination given in the "Destination" extra, and opens a
 * booking form for the trip the user picks. onCreate sends a "GetShuttleList" request, or finishes
 * at once when there is no destination. parseResponse decrypts the reply's records and collects
 * the Shuttle, ShuttleService and ShuttleSpecialNotice values. It turns each shuttle line into a
 * Bundle of fourteen fields and posts showShuttles to handler. Picking a row adds the service and
 * notice arrays to that shuttle's Bundle. It then calls openTravelCall, which picks one of two
 * booking activities by county and finishes this one.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.PostOfficeDbHelper;
import app.adapter.TravelOrderAdapter;

import app.util.AesCipher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class ShuttleActivity extends BaseActivity
{
	ListView shuttleList = null;

	private void openTravelCall(Bundle bundle)
	{
		Intent intent = new Intent();
		// TravelCallActivity's pickers read the post-office database: a county that it lacks is booked on the map form
		List counties = queryStrings(PostOfficeDbHelper.getDatabase(context), "SELECT County FROM County");
		// Only the text before the first ";" in County is checked; for example, "A;B" is looked up
		// as "A".
		intent.setClass(context, counties.contains(bundle.getString("County", "").split(";")[0]) ? TravelCallActivity.class : TravelCallActivity2.class);
		intent.putExtras(bundle);
		// This activity finishes right after the launch, so pressing back from the form does not
		// return here.
		openActivity(intent, 0);

		finish();
	}

	private void showShuttles(final List shuttles, final String[] services, final String[] notices)
	{
		// An empty list leaves the ListView with no adapter and no click listener.
		if (shuttles.size() > 0)
		{
			TravelOrderAdapter adapter = new TravelOrderAdapter(context, shuttles);
			shuttleList.setAdapter(adapter);
			shuttleList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView adapterView, View view, int i, long l)
				{
					Bundle bundle;
					// The shuttle's own Bundle in the list is changed in place before it is passed
					// on.
					bundle = (Bundle)shuttles.get(i);
					bundle.putStringArray("ShuttleService", services);
					bundle.putStringArray("ShuttleSpecialNotice", notices);
					openTravelCall((bundle));
				}
			});
		}
	}

	@Override
	public Bundle parseResponse(String response, String actKey, String key, boolean isSocket)
	{
		NetworkService.log("ActKey", actKey);
		// The wait dialog for this key is closed before parsing, so it closes even if parsing
		// throws.
		closeWaitDialog(key);
		Bundle result = new Bundle();
		// shuttles is only filled in the GetShuttleList branch.
		List shuttles = null;

		try
		{
			int idx;
			// Inside this method, the local shuttleList array hides the ListView field of the same
			// name.
			String[] packages, fields, shuttleList;

			String rows = "";
			String act = "";
			String tmp;
			String paramName, paramValue;
			String shuttleBlock = "", serviceBlock = "", noticeBlock = "";

			String[] param;

			List<Bundle> jobs = new ArrayList<Bundle>();
			packages = response.split(recordSeparator);

			for (String content : packages)
			{
				// Once a record has set act to the awaited actKey, the remaining records are not
				// read.
				if (!actKey.equals("") && act.equals(actKey))
					break;

				tmp = content.replaceAll(startMarker, "");
				tmp = AesCipher.decrypt(tmp, null);
				NetworkService.log("Read", tmp);
				fields = tmp.split("\\^");

				for (String field : fields)
				{
					idx = field.indexOf("=");

					if (idx != -1)
					{
						param = new String[2];
						param[0] = field.substring(0, idx);
						param[1] = field.substring(idx + 1);

						paramName = param[0];
						paramValue = param[1];

						if (paramName.equals("Act"))
						{
							act = paramValue;
						}
						else if (paramName.equals("Result"))
						{

						}
						else if (paramName.equals("Reason"))
						{

						}
						else if (paramName.equals("Fleet"))
						{

						}
						else if (paramName.equals("CallNo"))
						{

						}
						else if (paramName.equals("VehicleID"))
						{

						}
						else if (paramName.equals("JobID"))
						{

						}
						else if (paramName.equals("IsReserve"))
						{

						}
						else if (paramName.equals("Rows"))
						{
							rows = paramValue;
						}
						else if (paramName.equals("AppointDT"))
						{

						}
						else if (paramName.equals("RspExpectMins"))
						{

						}
						else if (paramName.equals("PnrName"))
						{

						}
						else if (paramName.equals("PnrTitle"))
						{

						}
						else if (paramName.equals("PnrCompany"))
						{

						}
						else if (paramName.equals("Email"))
						{

						}
						else if (paramName.equals("JobList"))
						{
							// If Rows is unset or not numeric, parseInt throws, and the catch
							// makes isBreak false.
							if (Integer.parseInt(rows) >= 1)
							{
								tmp = paramValue;
								packages = tmp.split("\\*");
								Bundle job;

								for (String line : packages)
								{
									job = new Bundle();
									fields = line.split("\\|");
									for (String item : fields)
									{
										param = item.split("\\`");

										if (param.length >= 2)
											job.putString(param[0], param[1]);
									}

									jobs.add(job);
								}
							}
						}
						else if (paramName.equals("BlackList"))
						{

						}
						else if (paramName.equals("RecordList"))
						{

						}
						else if (paramName.equals("Shuttle"))
						{
							// The three blocks keep the value from the last record that carries
							// them.
							shuttleBlock = paramValue;
						}
						else if (paramName.equals("ShuttleService"))
						{
							serviceBlock = paramValue;
						}
						else if (paramName.equals("ShuttleSpecialNotice"))
						{
							noticeBlock = paramValue;
						}
						else if (paramName.equals("MTPInfoList"))
						{

						}
						else if (paramName.equals("CarColor"))
						{

						}
						else if (paramName.equals("CarModel"))
						{

						}
						else if (paramName.equals("CarBrand"))
						{

						}
						else if (paramName.equals("Driver1PicURL"))
						{

						}
						else if (paramName.equals("CarPicURL"))
						{

						}
						else if (paramName.equals("License1PicURL"))
						{

						}

					}
				}
			}

			boolean isBreak = act.equals(actKey);

			if (actKey.equals("") || isBreak)
			{
				if (act.equals("Dispatch") || act.equals("GetAllMyOrders"))
				{

				}
				else if (act.equals("AllCarLocation"))
				{

				}
				else if (act.equals("CarLocation"))
				{

				}
				else if (act.equals("ChangePassword"))
				{

				}
				else if (act.equals("ChangePnrData"))
				{

				}
				else if (act.equals("GetPnrData"))
				{

				}
				else if (act.equals("GetMyBlackList"))
				{

				}
				else if (act.equals("SetMyBlackList"))
				{

				}
				else if (act.equals("RemoveMyBlackList"))
				{

				}
				else if (act.equals("GetHistoryLocus"))
				{

				}
				else if (act.equals("RemoveHistoryLocus"))
				{

				}
				else if (act.equals("JobAccept"))
				{

				}
				else if (act.equals("JobCancel"))
				{

				}
				else if (act.equals("JobScore"))
				{

				}
				else if (act.equals("GetShuttleList"))
				{
					shuttles = new ArrayList<Bundle>();
					// Shuttle lines are separated by "|", and the fields within a line by a
					// backtick.
					packages = shuttleBlock.split("\\|");
					Bundle shuttle;

					for (String line : packages)
					{
						line = line.trim();

						if (line.length() > 0)
						{
							shuttle = new Bundle();
							// The limit of 14 lets FleetList take the rest of the line, backticks
							// included. A line with fewer than 14 fields, such as one with 13, is
							// dropped.
							fields = line.split("\\`", 14);

							if (fields.length >= 14)
							{
								String TravelCode = fields[0];
								String TravelMemo = fields[1];
								String AllowInputAddress = fields[2];
								String County = fields[3];
								String Town = fields[4];
								String CustAddrMemo = fields[5];
								String Lon = fields[6];
								String Lat = fields[7];
								String Dest = fields[8];
								String CarType = fields[9];
								String Car = fields[10];
								String Fee = fields[11];
								String ReservationMins = fields[12];
								String FleetList = fields[13];

								shuttle.putString("TravelCode", TravelCode);
								shuttle.putString("TravelMemo", TravelMemo);
								shuttle.putString("AllowInputAddress", AllowInputAddress);
								shuttle.putString("County", County);
								shuttle.putString("Town", Town);
								shuttle.putString("CustAddrMemo", CustAddrMemo);
								shuttle.putString("Lon", Lon);
								shuttle.putString("Lat", Lat);
								shuttle.putString("Dest", Dest);
								shuttle.putString("CarType", CarType);
								shuttle.putString("Car", Car);
								shuttle.putString("Fee", Fee);
								shuttle.putString("ReservationMins", ReservationMins);
								shuttle.putString("FleetList", FleetList);

								shuttles.add(shuttle);
							}
						}
					}

					final List toShare = shuttles;
					// String.split on an empty block returns a one-element array holding "".
					shuttleList = serviceBlock.split("\\|");
					final String[] services = shuttleList;
					shuttleList = noticeBlock.split("\\|");
					final String[] notices = shuttleList;

					// showShuttles runs inside a Runnable posted to handler, not directly in the
					// parse call.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showShuttles(toShare, services, notices);
						}
					});
				}
				else if (act.equals("GetMTPInfoList"))
				{

				}
				else
				{
					// Any act not named above makes isBreak false.
					isBreak = false;
				}
			}

			result.putBoolean("isBreak", isBreak);
		}
		catch (Exception ex)
		{
			// On an exception, the shuttles already parsed are not shown, and isBreak is false.
			NetworkService.log("Ex", ex.getMessage());
			if (result.containsKey("isBreak"))
				result.remove("isBreak");

			result.putBoolean("isBreak", false);
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shuttle);
		initActivity();

		shuttleList = findViewById(R.id.Shuttle);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null && bundle.containsKey("Destination"))
		{
			// The destination is placed as it is between "^Destination=" and the closing "$".
			String act = "%Act=GetShuttleList^Destination=" + bundle.getString("Destination") + "$";
			new RequestTask(context, act, "請稍後", "正在查詢。").start();
		}
		else
		{
			finish();
		}
	}
}
