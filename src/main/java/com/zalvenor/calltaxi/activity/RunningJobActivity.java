/*
 * Lists the vehicles that are currently in progress, reservations included, by sending an
 * "AllCarLocation" request to the server. requestAllCarLocation clears the list and starts a
 * RequestTask, both on create and on each refresh click. The reply comes back through
 * parseResponse, which splits it into records, decrypts each record and reads its "^"-separated
 * name=value fields. It builds one Bundle per job from the JobList value. The jobs pass through
 * SipStatusSync and are shown via CarListAdapter on the handler, or a message reports that there
 * are none.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.CarListAdapter;

import app.util.AesCipher;
import app.util.SipStatusSync;
import app.util.TagClickListener;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class RunningJobActivity extends BaseActivity
{
	ListView jobList = null;
	Button refreshButton = null;

	private void requestAllCarLocation()
	{
		// Clearing the adapter first empties the list while the request runs, so stale rows are
		// not left on screen.
		jobList.setAdapter(null);

		String act = "%Act=AllCarLocation$";
		String content = "與中心連線取得進行中車輛(含預約)，請稍後。";
		new RequestTask(context, act, "請稍後", content).start();
	}

	@Override
	public Bundle parseResponse(String response, String actKey, String key, boolean isSocket)
	{
		NetworkService.log("ActKey", actKey);
		Bundle result = new Bundle();

		try
		{
			String payload, tmp, paramName, paramValue;
			String act = "";
			String rows = "";

			int idx;

			String[] packages, fields, param;

			List<Bundle> jobs = new ArrayList<Bundle>();
			// recordSeparator divides the response into encrypted records, and each record can
			// carry its own Act.
			packages = response.split(recordSeparator);

			for (String content : packages)
			{
				// Once a record has set act to the awaited actKey, later records are skipped. With
				// an empty actKey, every record is read.
				if (!actKey.equals("") && act.equals(actKey))
					break;

				// replaceAll treats startMarker as a regular expression.
				tmp = content.replaceAll(startMarker, "");
				tmp = AesCipher.decrypt(tmp, null);
				NetworkService.log("Read", tmp);
				fields = tmp.split("\\^");

				for (String field : fields)
				{
					// Only the first "=" splits the name from the value, so values may contain
					// "=". For example, "Rows=2=x" gives the name Rows and the value "2=x".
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
							// Rows must appear before JobList, because the JobList branch parses
							// it as an integer.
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
							// returns isBreak false with no list shown.
							if (Integer.parseInt(rows) >= 1)
							{
								payload = paramValue;
								// Jobs are separated by "*", fields within a job by "|", and each
								// field is name`value. For example, "CallNo`12|JobID`7*CallNo`5"
								// gives two Bundles. Reassigning packages here does not change the
								// array the outer loop is already iterating.
								packages = payload.split("\\*");
								Bundle job;

								for (String line : packages)
								{
									job = new Bundle();
									fields = line.split("\\|");
									for (String item : fields)
									{
										param = item.split("\\`");

										// Items without a backtick are skipped, and only the first
										// two pieces of an item are used.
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

						}
						else if (paramName.equals("ShuttleService"))
						{

						}
						else if (paramName.equals("ShuttleSpecialNotice"))
						{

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

			// isBreak tells the caller whether the awaited act was reached. It is forced to false
			// for any act not named below.
			boolean isBreak = act.equals(actKey);

			if (actKey.equals("") || isBreak)
			{
				if (act.equals("Dispatch") || act.equals("GetAllMyOrders"))
				{

				}
				else if (act.equals("AllCarLocation"))
				{
					// SipStatusSync runs only when there are jobs; an empty list is passed on as
					// it is.
					final List toShare = jobs.size() > 0 ? new SipStatusSync(context).syncSipStatus(jobs) : jobs;

					// The adapter and the message are set inside a Runnable posted to handler, not
					// directly in the parse call.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (toShare.size() > 0)
							{
								CarListAdapter adapter = new CarListAdapter(context, toShare);
								jobList.setAdapter(adapter);
							}
							else
							{
								showMessage(R.drawable.ic_ok, "查詢成功", "目前無進行中車輛(含預約)。", new TagClickListener()
								{
									@Override
									public void onClick(View view)
									{
										super.onClick(view);
									}
								});
							}

						}
					});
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
				else
				{
					isBreak = false;
				}
			}

			result.putBoolean("isBreak", isBreak);
		}
		catch (Exception ex)
		{
			// Any exception, such as a failed decrypt or a bad number, yields isBreak false.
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
		setContentView(R.layout.activity_running_job);
		initActivity();

		jobList = findViewById(R.id.JobList);
		refreshButton = findViewById(R.id.Refresh);
		// Each click issues a fresh request and clears the current rows.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				requestAllCarLocation();
			}
		});

		requestAllCarLocation();
	}
}
