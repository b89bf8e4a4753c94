/*
 * Scans a QR code with the camera and returns its text to the calling activity as the
 * "QRScanResult" extra with RESULT_OK. onResume either asks for camera permission with request
 * code 100 or starts the scanner, and onRequestPermissionsResult starts it once the permission is
 * granted. onPause and onDestroy stop the camera. handleResult decrypts text that is framed by
 * startMarker and recordSeparator, then finishes after a one-second delay. A result that is not a
 * QR code shows an error dialog, and confirming that dialog restarts scanning.
 */
package com.zalvenor.calltaxi.activity;

import app.util.TagClickListener;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.util.AesCipher;

public class QRCodeScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler
{
	ZXingScannerView scannerView = null;

	TextView resultText = null;

	private void startScanning()
	{
		// The handler is registered before startCamera so that each decoded frame reaches
		// handleResult.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	public void handleResult(Result rawResult)
	{
		// onCreate sets QR_CODE as the only format, so the else branch covers any other format the
		// scanner still reports.
		if (rawResult.getBarcodeFormat().equals(BarcodeFormat.QR_CODE))
		{
			String tmp = rawResult.getText();

			// Wrapped content is stripped of its markers and decrypted
			if (tmp.startsWith(startMarker) && tmp.endsWith(recordSeparator))
			{
				// This line and the next each drop exactly one character, so the strip assumes
				// startMarker and recordSeparator are one character each.
				tmp = tmp.substring(1);
				tmp = tmp.substring(0, tmp.length() - 1);
				tmp = AesCipher.decrypt(tmp, null);
				NetworkService.log("Content", tmp);
			}

			// The value is copied into a final local so the delayed Runnable can capture it.
			final String scanned = tmp;
			NetworkService.log("Result", scanned);
			resultText.setText("掃描成功");

			// The one-second delay keeps the success text on screen before returning. new
			// Handler() binds to the looper of the thread that calls handleResult.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The result is put on the activity's own launching intent, and that intent is
					// handed back through setResult.
					getIntent().putExtra("QRScanResult", scanned);
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}, 1000);
		}
		else
		{
			showMessage(R.drawable.ic_error, "請對準QR Code再掃描一次");
			showConfirmDialog(R.drawable.ic_error, "掃描失敗\n請對準QR Code再掃描一次", "掃描時請避免反光\n若多次失敗請司機拍照或截圖QR CODE回報車隊", "", "確定", null, new TagClickListener()
			{
				@Override
				public void onClick(View v)
				{
					super.onClick(v);
					// The camera stays stopped until the user confirms the dialog.
					startScanning();
				}
			});

			NetworkService.log("Result", rawResult.getText());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		initActivity();

		scannerView = findViewById(R.id.scannerView);
		resultText = findViewById(R.id.Result);

		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QR_CODE);

		scannerView.setFormats(formats);
	}

	@Override
	protected void onDestroy()
	{
		// scannerView is null until onCreate has run findViewById.
		if (scannerView != null)
			scannerView.stopCamera();

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 100 matches the request in onResume. A denial, or an empty grantResults
		// from a cancelled request, goes to onPermissionDenied.
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startScanning();
		else
			onPermissionDenied();
	}

	@Override
	protected void onPause()
	{
		if (scannerView != null)
			scannerView.stopCamera();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runtime camera permission applies from API 23; below that, scanning starts directly.
		if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 100);
		else
			startScanning();
	}
}
