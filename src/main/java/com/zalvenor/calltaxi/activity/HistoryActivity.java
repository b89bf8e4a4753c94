/*
 * Shows the ride history of the current phone number, which is kept in a local table named
 * "CallHistory" plus that number, and reacts to server replies about that history. onCreate sends
 * a GetAllMyOrders request. parseResponse decodes the replies, writes returned jobs into the table
 * and calls refreshList, which re-reads the table on a worker thread and shows the rows through
 * showList on the UI thread. The row handler built in showList offers calling a car from a past
 * trip through MapsActivity, opening HistoryLocusActivity, requesting a deletion, or rating; the
 * replies to those requests pass through parseResponse again. tableSuffix, dialog and uiHandler
 * are the state these paths share.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.HistoryListAdapter;
import db.DatabaseHelper;
import ui.ToastMessage;
import app.util.AesCipher;
import app.util.ForbiddenCharWatcher;
import app.util.MessageCodes;
import app.util.TagClickListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HistoryActivity extends BaseActivity {
	/**
	 * Created in onCreate on the UI thread; the worker thread in loadHistory posts its progress,
	 * result and dismiss runnables through it.
	 */
	Handler uiHandler = null;
	ListView listView = null;
	/**
	 * The phone number from NetworkService; it is appended to "CallHistory" so each number gets
	 * its own table, and it is also sent as PnrPhone in the first request.
	 */
	String tableSuffix = "";
	/**
	 * The add-place dialog that is currently open. showAddPlaceDialog and AddPlaceListener dismiss
	 * it and set this field to null before going on.
	 */
	AlertDialog dialog = null;
	/**
	 * Set to the tapped row's position when a delete request is sent.
	 */
	int pendingPosition = -1;

	/**
	 * Decodes a reply and acts on its Act. It returns a Bundle whose isBreak flag starts as
	 * whether the Act read equals actKey. The flag is cleared for an Act not listed below, forced
	 * to true for JobAccept and JobCancel, and set to false on any exception.
	 */
	@Override
	public Bundle parseResponse(String readResult, String actKey, String sourceText, boolean isConcat) {
		NetworkService.log("ActKey", actKey);
		Bundle extra = new Bundle();
		try {
			List<Bundle> nAddressList = new ArrayList<Bundle>();
			String Act = "", Result = "", Reason = "", Fleet = "",
					CallNo = "", VehicleID = "", JobID = "", IsReserve = "",
					AppointDT = "", RspExpectMins = "", PnrName = "", PnrTitle = "",
					PnrCompany = "", Email = "", Rows = "", BlackList = "",
							RecordList = "", Shuttle = "", ShuttleService = "",
									ShuttleSpecialNotice = "", MTPInfoList = "", CarColor = "",
											CarModel = "", CarBrand = "", Driver1PicURL = "",
													CarPicURL = "", License1PicURL = "";
											// Records are split on recordSeparator; each record
											// has startMarker removed, is decrypted with AesCipher
											// and is then split on "^" into key=value pairs.
											String[] aryReply = readResult.split(recordSeparator);
											int records = aryReply.length;
											// Records are read while actKey is empty or the Act
											// found so far differs. Once a record sets Act to
											// actKey, the next pass breaks, so later records are
											// never read. With an empty actKey every record is
											// read, and later values overwrite earlier ones.
											for (int i = 0 ; i < records ; i++) {
						// stop once the reply for the requested act has been read
						if (
								(actKey.equals(""))
								||
								(!Act.equals(actKey))
								) {
							String cmd = aryReply[i];
							cmd = cmd.replaceAll(startMarker, "");
							cmd = AesCipher.decrypt(cmd, null);
							NetworkService.log("Read", cmd);
							String[] arysCmd = null;
							arysCmd = cmd.split("\\^");

							for (String symbol : arysCmd) {
								// Only the first "=" splits a pair, so "Reason=a=b" gives the key
								// Reason and the value "a=b"; a pair with no "=" is skipped.
								int pos = symbol.indexOf("=");
								if (pos != -1) {
									String[] keyValue = new String[]{
											symbol.substring(0, pos),
											symbol.substring(pos+1)
											};
									String key = keyValue[0];
									if (key.equals("Act")) {
										Act = keyValue[1];
									} else if (key.equals("Result")) {
										Result = keyValue[1];
									} else if (key.equals("Reason")) {
										Reason = keyValue[1];
									} else if (key.equals("Fleet")) {
										Fleet = keyValue[1];
									} else if (key.equals("CallNo")) {
										CallNo = keyValue[1];
									} else if (key.equals("VehicleID")) {
										VehicleID = keyValue[1];
									} else if (key.equals("JobID")) {
										JobID = keyValue[1];
									} else if (key.equals("IsReserve")) {
										IsReserve = keyValue[1];
									} else if (key.equals("Rows")) {
										Rows = keyValue[1];
									} else if (key.equals("AppointDT")) {
										AppointDT = keyValue[1];
									} else if (key.equals("RspExpectMins")) {
										RspExpectMins = keyValue[1];
									} else if (key.equals("PnrName")) {
										PnrName = keyValue[1];
									} else if (key.equals("PnrTitle")) {
										PnrTitle = keyValue[1];
									} else if (key.equals("PnrCompany")) {
										PnrCompany = keyValue[1];
									} else if (key.equals("Email")) {
										Email = keyValue[1];
									} else if (key.equals("JobList")) {
										// JobList needs Rows to have been read first. If Rows is
										// still empty, parseInt throws and the catch returns
										// isBreak false.
										int rows = Integer.parseInt(Rows);
										if (rows >= 1) {
											String records_ = keyValue[1];
											// Jobs are separated by "*", fields by "|", and each
											// field is name`value. A field with fewer than two
											// parts is dropped, so "JobID`12|Score`" keeps only
											// JobID.
											String[] slashCh_List = records_.split("\\*");
											for (String slashCh_Record : slashCh_List) {
												Bundle rec = new Bundle();
												String[] colonCh_List = slashCh_Record.split("\\|");
												for (String colonCh_Record  : colonCh_List) {
													String[] rec_kv = colonCh_Record.split("\\`");
													int rec_kv_len = rec_kv.length;
													if (rec_kv_len >= 2) {
														rec.putString(rec_kv[0], rec_kv[1]);
													}
												}
												// Each job becomes a Bundle of strings, later
												// written as one table row.
												nAddressList.add(rec);
											}
										}
									} else if (key.equals("BlackList")) {
										BlackList = keyValue[1];
									} else if (key.equals("RecordList")) {
										RecordList = keyValue[1];
									} else if (key.equals("Shuttle")) {
										Shuttle  = keyValue[1];
									} else if (key.equals("ShuttleService")) {
										ShuttleService  = keyValue[1];
									} else if (key.equals("ShuttleSpecialNotice")) {
										ShuttleSpecialNotice  = keyValue[1];
									} else if (key.equals("MTPInfoList")) {
										MTPInfoList  = keyValue[1];
									} else if (key.equals("CarColor")) {
										CarColor  = keyValue[1];
									} else if (key.equals("CarModel")) {
										CarModel  = keyValue[1];
									} else if (key.equals("CarBrand")) {
										CarBrand  = keyValue[1];
									} else if (key.equals("Driver1PicURL")) {
										Driver1PicURL  = keyValue[1];
									} else if (key.equals("CarPicURL")) {
										CarPicURL  = keyValue[1];
									} else if (key.equals("License1PicURL")) {
										License1PicURL  = keyValue[1];
									}
								}
							}
						}
						else {
							break;
						}
					}

					// The flag is computed before the branches so that an Act that is listed but
					// has no body, such as CarLocation, keeps it.
					boolean isBreak = Act.equals(actKey);
					if (
							(actKey.equals(""))
							||
							(!actKey.equals("") && Act.equals(actKey))
							) {
						// A Dispatch reply skips every branch below and returns the flag as
						// computed above.
						if (!Act.equals("Dispatch")) {
							if (Act.equals("AllCarLocation")) {
							}
							else if (Act.equals("GetAllMyOrders")) {
								// The reply's jobs go into the per-phone table, and refreshList
								// then re-reads that table, so the list shows the table rather
								// than the raw reply.
								String tb_Name = "CallHistory" + tableSuffix;
								DatabaseHelper.insertList(context, nAddressList, tb_Name);
								DatabaseHelper.close();
								refreshList();
							}
							else if (Act.equals("CarLocation")) {
							}
							else if (Act.equals("ChangePassword")) {
							}
							else if (Act.equals("ChangePnrData")) {
							}
							else if (Act.equals("GetPnrData")) {
							}
							else if (Act.equals("GetMyBlackList")) {
							}
							else if (Act.equals("SetMyBlackList")) {
								// The toast is posted only when handler is set; a successful
								// result with an empty Reason gets a default success text.
								if (handler != null) {
									if (Result.equals("0") && Reason.equals("")) {
										Reason = "黑名單新增成功。";
									}
									ToastMessage msg = new ToastMessage(context, Reason);
									handler.post(msg);
								}
							}
							else if (Act.equals("RemoveMyBlackList")) {
								if (handler != null) {
									if (Result.equals("0") && Reason.equals("")) {
										Reason = "黑名單刪除成功。";
									}
									ToastMessage msg = new ToastMessage(context, Reason);
									handler.post(msg);
								}
							}
							else if (Act.equals("GetHistoryLocus")) {
								// The raw RecordList string is passed on; openLocus filters it
								// into track points.
								openLocus(RecordList);
							}
							else if (Act.equals("RemoveHistoryLocus")) {
								if (handler != null) {
									if (Result.equals("0") && Reason.equals("")) {
										Reason = "紀錄刪除成功。";
									}
									ToastMessage msg = new ToastMessage(context, Reason);
									handler.post(msg);
								}
								// The local row is deleted only on Result "0", using the JobID
								// taken from the reply; the list is refreshed either way.
								if (Result.equals("0")) {
									DatabaseHelper.getDatabase(context).delete("CallHistory" + tableSuffix, "JobID = ?", new String[] {JobID});
								}
								refreshList();
							}
							else if (Act.equals("JobAccept") || Act.equals("JobCancel")) {
								if (Act.equals("JobAccept")) {
									// On JobAccept, the JobID entry is removed from the "Job"
									// preferences if it is there; commit writes the change
									// synchronously.
									SharedPreferences sp = context.getSharedPreferences("Job", Context.MODE_PRIVATE);
									if (sp.contains(JobID)) {
										SharedPreferences.Editor editor = sp.edit();
										editor.remove(JobID);
										editor.commit();
									}
								}
								if (handler != null) {
									String resultMsg = "";
									if (Act.equals("JobAccept")) {
										if (Result.equals("0"))
											resultMsg = "訂單確認成功。";
										else
											resultMsg = "訂單確認失敗。";
									}
									else {
										if (Result.equals("0"))
											resultMsg = "訂單取消成功。";
										else
											resultMsg = "訂單取消失敗。";
									}
									ToastMessage msg = new ToastMessage(context, resultMsg);
									handler.post(msg);
								}
								// Returns early, so the flag computed at the top never applies to
								// these two acts.
								extra.putBoolean("isBreak", true);
								refreshList();
								return extra;
							}
							else if (Act.equals("JobScore")) {
								int dialogIcon = 0;
								if (Result.equals("0")) {
									if (Reason.equals("")) {
										Reason = "評分成功";
									}
									dialogIcon = R.drawable.icon;
									// The JobID, score and comment come from
									// parseBundle(sourceText), not from the reply fields parsed
									// above.
									Bundle data = parseBundle(sourceText);
									Set<String> keys = data.keySet();
									Iterator<String> iter = keys.iterator();
									String ScoreJobID = "", Comment = "", Score = "";
									while (iter.hasNext()) {
										String key = iter.next();
										String value = data.getString(key);
										NetworkService.log(key, data.getString(key));
										if (key.equals("JobID")) {
											ScoreJobID = data.getString("JobID");
										}
										else if (key.equals("Score")) {
											Score = value;
										}
										else if (key.equals("Comment")) {
											Comment = value;
										}
									}
									// The row is updated only when both a JobID and a Score were
									// found.
									if (!ScoreJobID.equals("") && !Score.equals("")) {
										String tb_Name = "CallHistory" + tableSuffix;
										// quotes are doubled so the values stay inside the SQL literals
										String sql = "UPDATE "
												+ tb_Name + " SET Score = '" + Score.replace("'", "''") + "', PassengerComment = '" + (Comment == null ? null : Comment.replace("'", "''")) + "' "
												+" WHERE JobID = '" + ScoreJobID.replace("'", "''") + "'";
										NetworkService.log("UPDATE", sql);
										DatabaseHelper.execute(context, sql);
										DatabaseHelper.close();
									}
								}
								else {
									dialogIcon = R.drawable.info_icon;
								}
								// The message is shown on success and on failure; only the icon
								// and the default text differ.
								showMessage(dialogIcon, Reason);
								refreshList();
							}
							else
								isBreak = false;
						}
					}
					extra.putBoolean("isBreak", isBreak);
					return extra;
		}
		catch (Exception ex) {
			// Any parse or handling error ends with isBreak false; both branches only make sure
			// the flag is false.
			NetworkService.log("Ex", ex.getMessage());
			if (extra.containsKey("isBreak")) {
				extra.remove("isBreak");
				extra.putBoolean("isBreak", false);
			}
			else {
				extra.putBoolean("isBreak", false);
			}
			return extra;
		}
	}

	@Override
	@SuppressWarnings("static-access")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		// The phone number is read once here; all later table names and requests use this copy.
		tableSuffix = NetworkService.phoneNumber;
		uiHandler = new Handler();
		initActivity();
		listView = (ListView)findViewById(R.id.historyList);
		// The request text uses the %…$ framing with "^"-separated key=value pairs, the same pair
		// format that parseResponse splits.
		new RequestTask(context, "%Act=GetAllMyOrders^PnrPhone=" + tableSuffix + "$", "請稍後", "處理中，請稍候。").start();
	}

	/**
	 * Keeps only the non-empty "*"-separated points that have at least three "|" fields, so
	 * "a|b|c*x|y" keeps only "a|b|c". If any points remain, HistoryLocusActivity is opened with
	 * them under listPoint; otherwise a not-found toast is posted. Nothing happens when handler is
	 * null.
	 */
	private void openLocus(String RecordList) {
		List<String> listPoint = new ArrayList<String> ();
		String[] slashCh_List = RecordList.split("\\*");
		for (String slashCh_Record : slashCh_List) {
			if (slashCh_Record == null || slashCh_Record.equals("")) {
				continue;
			}
			String[] colonCh_List = slashCh_Record.split("\\|");
			if (colonCh_List.length < 3) {
				continue;
			}
			listPoint.add(slashCh_Record);
		}
		int size = listPoint.size();
		NetworkService.log("listSize", String.valueOf(size));
		if (handler != null) {
			if (size > 0) {
				final Bundle b = new Bundle();
				// The cast holds because listPoint was created as an ArrayList.
				b.putStringArrayList("listPoint", (ArrayList<String>) listPoint);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(context, HistoryLocusActivity.class);
						intent.putExtras(b);
						openActivity(intent, 0);
					}
				});
			}
			else {
				ToastMessage msg =
						new ToastMessage(context, "查詢不到此次軌跡，請稍後再試。");

				handler.post(msg);
			}
		}
	}

	private void refreshList() {
		loadHistory();
	}

	@SuppressWarnings({ "rawtypes" })
	private void showList(List nList) {
		// The old adapter is cleared before the new one is set.
		listView.setAdapter(null);
		final HistoryListAdapter adapter = new HistoryListAdapter(context, nList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				@SuppressWarnings("unchecked")
				final Bundle item = (Bundle)adapter.getItem(position);
				// The options depend on the row: a row that has Score loses the rating option, and
				// a CurrStatus containing "取消" leaves only two options. That check runs last, so a
				// rated and cancelled row also ends with two options.
				final String CurrStatus = (item.containsKey("CurrStatus") ? item.getString("CurrStatus") : ""); 
				String[] choice = new String[]{"叫車", "查詢", "刪除", "評分"};
				if (item.containsKey("Score")) {
					choice = new String[]{"叫車", "查詢", "刪除"};
				}
				if (CurrStatus.indexOf("取消") != -1) {
					choice = new String[]{"叫車", "刪除"};
				}
				// A final copy is made so the inner listener can map the index which back to the
				// option text.
				final String[] finalChoice = choice;
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, choice);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String opt = finalChoice[which];
						if (opt.equals("叫車")) {
							// A new call is refused while getActiveCallNo returns a non-empty call
							// number.
							String activeCallNo = getActiveCallNo();
							if (!activeCallNo.equals("")) {
								showMessage("您已經有叫車了。");
								return;
							}
							Socket socket = NetworkService.socket;
							String County = item.containsKey("County") ? item.getString("County") : "",
									Town = item.containsKey("Town") ? item.getString("Town") : "",
											Street = item.containsKey("Street") ? item.getString("Street") : "",
													PSection = item.containsKey("PSection") ? item.getString("PSection") : "",
															Lane = item.containsKey("Lane") ? item.getString("Lane") : "",
																	Alley = item.containsKey("Alley") ? item.getString("Alley") : "",
																			RoadNo = item.containsKey("RoadNo") ? item.getString("RoadNo") : "",
																					Lon = item.containsKey("Lon") ? item.getString("Lon") : "",
																							Lat = item.containsKey("Lat") ? item.getString("Lat") : "",
																									AddrMemo = item.containsKey("AddrMemo") ? item.getString("AddrMemo") : "";
																									// The whole row is sent to MapsActivity as a
																									// CALL_FROM_HISTORY message only if its static
																									// handler exists; errors from sending are ignored,
																									// and this activity finishes in either case.
																									if (MapsActivity.handler != null) {
																										try {
																											Message m = new Message();
																											m.what = MessageCodes.CALL_FROM_HISTORY;
																											m.obj = item;
																											MapsActivity.handler.sendMessage(m);
																										} catch (Exception e) {
																										}
																									}
																									finish();
						}
						else if (opt.equals("查詢")) {
							Intent intent = new Intent();
							intent.setClass(context, HistoryLocusActivity.class);
							intent.putExtras(item);
							// The row Bundle becomes the Intent extras, so HistoryLocusActivity
							// receives every column as a string.
							openActivity(intent, requestCode);
							dialog.dismiss();
						}
						else if (opt.equals("刪除")) {
							String JobID = item.containsKey("JobID") ? item.getString("JobID") : "";
							if (!JobID.equals("")) {
								// The row is not removed here; the local delete happens in
								// parseResponse only when the RemoveHistoryLocus reply has Result
								// "0".
								pendingPosition = position;
								String cmd = "%Act=RemoveHistoryLocus";
								cmd += "^JobID=" + JobID;
								cmd += "$";
								new RequestTask(context, cmd, "請稍後", "正在刪除...").start();
							}
							dialog.dismiss();
						}
						else if (opt.equals("新增黑名單")) {
							final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
							final EditText text = new EditText(context);
							text.setBackgroundResource(android.R.drawable.edit_text);
							// The reason is limited to 50 characters and checked by
							// ForbiddenCharWatcher as it is typed.
							InputFilter[] filters = new InputFilter[] {
									new InputFilter.LengthFilter(50),
							};
							text.setFilters(filters);
							text.setHint("請輸入原因");
							text.setTextSize(20);
							text.setMaxLines(1);
							text.addTextChangedListener(new ForbiddenCharWatcher(context, text)); 
							dlg.setView(text);
							dlg.setTitle("新增黑名單");
							dlg.setPositiveButton("新增", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String reason = text.getText().toString().trim();
									String Fleet = item.containsKey("Fleet") ? item.getString("Fleet") : "";
									String CallNo = item.containsKey("CallNo") ? item.getString("CallNo") : "";
									String VehicleID = item.containsKey("VehicleID") ? item.getString("VehicleID") : "";
									String cmd = "%Act=SetMyBlackList";
									cmd += "^Fleet=" + Fleet;
									cmd += "^CallNo=" + CallNo;
									cmd += "^VehicleID=" + VehicleID;
									// The trimmed reason text is sent under the ReasonType key.
									cmd += "^ReasonType=" + reason;
									cmd += "$";
									new RequestTask(context, cmd, "請稍後", "正在新增黑名單...").start();
									dialog.dismiss();
								}
							});
							dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dlg.show();
						}
						else if (opt.equals("評分")) {
							// Missing row fields are passed to showScore as empty strings.
							String Fleet = item.containsKey("Fleet") ? item.getString("Fleet") : "";
							String JobID = item.containsKey("JobID") ? item.getString("JobID") : "";
							String CallNo = item.containsKey("CallNo") ? item.getString("CallNo") : "";
							String AppointDT = item.containsKey("AppointDT") ? item.getString("AppointDT") : "";
							showScore(Fleet, CallNo, JobID, AppointDT, -1);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setTitle("請選擇");
				builder.show();
			}
		});
		listView.setOnItemClickListener(null);
		listView.invalidateViews();
	}

	/**
	 * Runs the query on a new thread with a progress dialog, reading the per-phone table newest
	 * AppointDT first. Each row becomes a Bundle of column names to strings through readColumn. An
	 * empty result shows a message whose button finishes the activity; otherwise the rows go to
	 * showList.
	 */
	private void loadHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				uiHandler.post(new ProgressDialogRunnable(context, "請稍後", "處理中，請稍候。"));
				String tb_Name = "CallHistory" + tableSuffix;
				final String sql = "SELECT * FROM " + tb_Name + " ORDER BY AppointDT DESC";
				final List<Bundle> nList = new ArrayList<Bundle>();
				Cursor cursor = DatabaseHelper.query(context, sql);
				int count = cursor.getCount();
				cursor.moveToFirst();
				// The loop ends when the position reaches count. With three rows, positions 0, 1
				// and 2 are read and moveToNext then gives 3. With no rows, moveToFirst leaves the
				// position at count, so nothing is read.
				while (cursor.getPosition() != count) {
					Bundle item = new Bundle();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String colName = cursor.getColumnName(i);
						String colValue = readColumn(cursor, colName, i);
						// Only the first row's non-empty values are logged.
						if (!colValue.equals("") && cursor.getPosition() == 0) {
							NetworkService.log(colName, colValue);
						}
						item.putString(colName, colValue);
					}
					nList.add(item);
					cursor.moveToNext();
				}
				cursor.close();
				DatabaseHelper.close();
				NetworkService.log("History Count", String.valueOf(nList.size()));
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (nList.size() == 0) {
							showMessage(R.drawable.icon, "查詢成功", "無乘車紀錄。", new TagClickListener() {
								@Override
								public void onClick(View arg0) {
									super.onClick(arg0);
									finish();
								}
							});
						}
						else {
							showList(nList);
						}
					}
				});
				// Posted after the result runnable; the handler runs posts in order, so the
				// progress dialog closes after the list or message is shown.
				uiHandler.post(dismissProgressRunnable);
			}
		}).start();
	}

	/**
	 * Replaces any open add-place dialog with a new one, prefilled with the address (not editable)
	 * and the memo. The location button gets an AddPlaceListener that holds the fields and the
	 * original values, so a retry can rebuild this same dialog. The dialog is stored in the dialog
	 * field so it can be dismissed later.
	 */
	public void showAddPlaceDialog(final String address, final LatLng latLng, final String memo) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View layout = LayoutInflater.from(context).inflate(R.layout.addplace, null);
		EditText txtName = (EditText) layout.findViewById(R.id.txtName);
		EditText txtAddress = (EditText) layout.findViewById(R.id.txtAddress);
		EditText txtRemark = (EditText) layout.findViewById(R.id.txtRemark);
		txtAddress.setText(address);
		txtAddress.setEnabled(false);
		txtRemark.setText(memo);
		((Button)layout.findViewById(R.id.btnLocation)).setOnClickListener(
				new AddPlaceListener(this, txtName, txtAddress, latLng, txtRemark, address, memo));
		builder.setView(layout);
		dialog = builder.show();
	}

}
