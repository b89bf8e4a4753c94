/*
 * Asks the rider to rate the driver of a job with one to five stars and a comment. onCreate reads
 * the Fleet, JobID, CallNo and AppointDT extras and calls showScore with notification id -1, or it
 * finishes when there are no extras. The OK button stores Score "-1" in the "LastJob" preferences
 * and closes. The other button stores the star count there and returns a "%Act=JobScore" message
 * to the caller under the "Send" extra. The "LastJob" entry is written only when its JobID matches
 * this job.
 */
package com.zalvenor.calltaxi.activity;

import app.util.ClickFeedbackTask;
import app.util.ForbiddenCharWatcher;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

public class ScoreActivity extends BaseActivity
{
	Bundle extras = null;

	@Override
	public void showScore(final String fleet, final String callNo, final String jobId, final String expectMins, final int notificationId)
	{
		TextView infoText = findViewById(R.id.InfoText);
		final EditText commentEdit = findViewById(R.id.Comment);
		final RatingBar ratingBar = findViewById(R.id.Rate);
		commentEdit.addTextChangedListener(new ForbiddenCharWatcher(context, commentEdit));

		Button okButton = findViewById(R.id.Ok);
		Button cancelButton = findViewById(R.id.Cancel);
		okButton.setText(getString(R.string.txt_later_score));

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();
				SharedPreferences sharedPreferences = getSharedPreferences("LastJob", MODE_PRIVATE);

				// The check leaves LastJob untouched when it holds a different job, so a rating
				// for one job never overwrites another job's record.
				if (sharedPreferences.contains("JobID") && sharedPreferences.getString("JobID", "").equals(jobId))
				{
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// This button stores "-1", whereas the other button stores a star count from 1
					// to 5.
					editor.putString("Score", "-1");
					editor.apply();
				}

				// An id of -1 means there is no notification to cancel, and onCreate always passes
				// -1.
				if (notificationId != -1)
				{
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(notificationId);
				}

				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				new ClickFeedbackTask(view).start();

				// With an empty jobId, the activity finishes without a result, so no message is
				// returned.
				if (!jobId.equals(""))
				{
					// The cast truncates the float rating. The listener keeps the rating at 1 or
					// above, so the score ranges from 1 to 5.
					String score = String.valueOf((int) ratingBar.getRating());
					SharedPreferences sharedPreferences = getSharedPreferences("LastJob", MODE_PRIVATE);

					if (sharedPreferences.contains("JobID") && sharedPreferences.getString("JobID", "").equals(jobId))
					{
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("Score", score);
						editor.apply();
					}

					// For example, fleet "A", job "7", 4 stars and the comment "ok" give
					// "%Act=JobScore^Fleet=A^JobID=7^Score=4^Comment=ok$".
					String send = "%Act=JobScore";
					send += "^Fleet=" + fleet;
					send += "^JobID=" + jobId;
					send += "^Score=" + score;
					send += "^Comment=" + commentEdit.getText().toString();
					send += "$";

					if (notificationId != -1)
					{
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancel(notificationId);
					}

					// The message is not sent here; it is only handed back through setResult.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Send", send);
					intent.putExtras(bundle);

					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					finish();
				}
			}
		});

		infoText.setText("請幫 " + fleet + " 司機 " + callNo + " 評分");

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float v, boolean b)
			{
				// Any rating at or below 1, including 0, is raised to 1, so at least one star is
				// always given.
				if (v <= 1)
					ratingBar.setRating(1);
			}
		});

		// These calls run after the listener is attached, so the bar starts at five stars.
		ratingBar.setNumStars(5);
		ratingBar.setRating(5);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_score);

		String jobId, callNo, expectMins, fleet;
		// Any extra that is missing stays as an empty string.
		jobId = callNo = expectMins = fleet = "";

		extras = getIntent().getExtras();

		if (extras != null)
		{
			if (extras.containsKey("Fleet"))
				fleet = extras.getString("Fleet");

			if (extras.containsKey("JobID"))
				jobId = extras.getString("JobID");

			if (extras.containsKey("CallNo"))
				callNo = extras.getString("CallNo");

			// The AppointDT value is passed as expectMins, which showScore does not read.
			if (extras.containsKey("AppointDT"))
				expectMins = extras.getString("AppointDT");

			showScore(fleet, callNo, jobId, expectMins, -1);
		}
		else
		{
			finish();
		}
	}
}
