/*
 * Binds each driver Bundle to a row showing an optional photo, call number and plate, phone or car
 * details, distance with wait time, and a score with a rating bar. Photo bytes are decoded and
 * stretched to a 60dp square by decodeScaledDrawable, which uses scaleBitmap. Distance is
 * converted to kilometres with roundToTwoDecimals. The static NetworkService fields fleetInfoList,
 * showFleet and showCar change the headline and the hidden hint text. Text colours and single-line
 * limits are applied again on every bind.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DriverAdapter extends ArrayAdapter {
	private LayoutInflater inflater = null;
	List items = new ArrayList<Bundle>();

	public DriverAdapter(Context context, List items) {
		super(context, R.layout.layout_item_h_driver, items);
		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	/**
	 * new BigDecimal(d) keeps the double's exact binary value before rounding HALF_UP to 2 places.
	 * So 1.2345 gives 1.23, and 1.5 comes back as 1.5, which prints without a trailing zero.
	 */
	public double roundToTwoDecimals(double d) {
        return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

	/**
	 * Stretches to exactly wantedWidth by wantedHeight, ignoring aspect ratio. When a new bitmap
	 * is made, the source is recycled, so callers must not use the input afterwards.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix m = new Matrix();
		m.postScale((float) wantedWidth / (float) width, (float) wantedHeight
				/ (float) height);

		Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, width, height, m,
				true);
		if (!bitmap.equals(output) && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * Returns null when the bytes do not decode to a bitmap. A size of -1 keeps the decoded width
	 * or height, so -1,-1 only re-wraps at the original size.
	 */
	protected Drawable decodeScaledDrawable(byte[] rawArt, int scaledWidth,
			int scaledHeight) {

		Drawable result = null;
		Bitmap art = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
		if (art != null) {

			if (scaledWidth == -1)
				scaledWidth = art.getWidth();
			if (scaledHeight == -1)
				scaledHeight = art.getHeight();
			art = scaleBitmap(art, scaledWidth, scaledHeight);

            // Passing Resources lets the drawable use the display density rather than a default
            // one.
            result = new BitmapDrawable(this.getContext().getResources(), art);

		}

		return result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LinearLayout layout;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_item_h_driver, null);
			layout = (LinearLayout) convertView
					.findViewById(R.id.driver_h_layout);
			convertView.setTag(layout);
		} else {
			layout = (LinearLayout) convertView.getTag();
		}

		ImageView icondriver = (ImageView) layout.findViewById(R.id.icon_driver);
		TextView tv_carno = (TextView) layout
				.findViewById(R.id.tv_carno_driver);
		TextView tv_drivernote = (TextView) layout
				.findViewById(R.id.tv_drivernote_driver);
		TextView tv_phone = (TextView) layout.findViewById(R.id.tv_phone_driver);
		TextView tv_score = (TextView) layout.findViewById(R.id.tv_score_driver);
		TextView tv_distance = (TextView) layout.findViewById(R.id.tv_distance_driver);
		RatingBar score_ratingbar = (RatingBar) layout.findViewById(R.id.score_ratingbar_driver);
		TextView tv_drivername = (TextView) layout.findViewById(R.id.tv_drivername_driver);
		ColorStateList csl_ontouch;
		ColorStateList csl_nottouch;
		// On API 23 and up, the theme-aware overload resolves theme attributes in the colour
		// selectors; older versions use the single-argument call.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			csl_ontouch = getContext().getResources().getColorStateList(R.color.color_selector_h_2, getContext().getTheme());
			csl_nottouch = getContext().getResources().getColorStateList(R.color.color_selector_h_3, getContext().getTheme());
		} else {
			csl_ontouch = getContext().getResources().getColorStateList(R.color.color_selector_h_2);
			csl_nottouch = getContext().getResources().getColorStateList(R.color.color_selector_h_3);
		}

		tv_carno.setTextColor(csl_ontouch);
		tv_drivernote.setTextColor(csl_ontouch);
		tv_score.setTextColor(csl_ontouch);
		tv_phone.setTextColor(csl_ontouch);
		tv_distance.setTextColor(csl_ontouch);
		tv_drivername.setTextColor(csl_nottouch);

		tv_phone.setMaxLines(1);
		tv_carno.setMaxLines(1);
		tv_drivernote.setMaxLines(1);
		tv_score.setMaxLines(1);
		tv_distance.setMaxLines(1);
		tv_drivername.setMaxLines(1);
		final Bundle driverData = (Bundle) items.get(position);
		
		// The photo is hidden by default on each bind, so a recycled row shows it only if this
		// item's bytes decode.
		icondriver.setVisibility(View.GONE);

		if (driverData.containsKey("Driver1PicURL")) {
			// 60dp is converted to pixels for the current screen; at density 2.0 this gives a
			// 120×120 bitmap.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getContext().getResources().getDisplayMetrics());
			byte[]  photoures = driverData.getByteArray("Driver1PicURL");
			if (photoures != null) {
				Drawable mPhotoDrawable = decodeScaledDrawable(photoures, px, px);
				icondriver.setImageDrawable(mPhotoDrawable);
				if (mPhotoDrawable != null)
					icondriver.setVisibility(View.VISIBLE);
			}
		}
				
		String fleet 			= "";
		String callNO 			= "";
		String vehicleID 		= "";
		String driverIntroduce 	= "";
		String phoneNo 			= "";
		String carModel 		= "";
		String door 			= "";
		String maxPerson 		= "";
		String distance 		= "";
		String estinatedWaitingTime = "";
		String score 			= "";
		if (driverData.containsKey("Fleet"))
			fleet = driverData.getString("Fleet");
		if (driverData.containsKey("CallNo"))
			callNO = driverData.getString("CallNo");
		// The plate is wrapped in parentheses and appended straight after the call number: "123"
		// and "ABC-1234" show as "隊編:123(ABC-1234)".
		if (driverData.containsKey("VehicleID"))
			vehicleID = "(" + driverData.getString("VehicleID") + ")";
		if (driverData.containsKey("DriverIntroduce"))
			driverIntroduce = driverData.getString("DriverIntroduce");
		if (driverData.containsKey("DriverMobileTEL11"))
			phoneNo = driverData.getString("DriverMobileTEL11");
		if (driverData.containsKey("CarModel"))
			carModel = driverData.getString("CarModel");
		// The door count is added only when a car model exists, e.g. "Altis 4門"; with no model,
		// door stays "" and carModel stays empty.
		if (driverData.containsKey("Door")) {
			if (!carModel.equals(""))
				door = " " + driverData.getString("Door") + "門";
			carModel += door;
		}
		// The ManufactureYear value is held in maxPerson and shown before the car model only when
		// there is no phone number.
		if (driverData.containsKey("ManufactureYear"))
			maxPerson = driverData.getString("ManufactureYear");
		if (driverData.containsKey("Distance"))
			distance = driverData.getString("Distance");
		if (driverData.containsKey("ExpectMins"))
			estinatedWaitingTime = driverData.getString("ExpectMins");
		if (driverData.containsKey("Score"))
			score = driverData.getString("Score");


		// The fleet name prefixes the headline only when more than one fleet is listed and
		// showFleet is not 0.
		if (NetworkService.fleetInfoList.size()>1) {
			if (NetworkService.showFleet==0) {
				tv_carno.setText("隊編:" + callNO + vehicleID);
			} else {
				tv_carno.setText(fleet + "    隊編:" + callNO + vehicleID);
			}
		} else {
			tv_carno.setText("隊編:" + callNO + vehicleID);
		}

		// This introduction text is replaced further down by the hint text, and the view stays
		// hidden either way.
		tv_drivername.setText(driverIntroduce);
		tv_drivername.setVisibility(View.GONE);
		if (phoneNo.equals("")) {
			
			tv_phone.setText(maxPerson + carModel);
		} else {
			tv_phone.setText("電話:" + phoneNo + "    " + "車型:"
					+ carModel);
		}

		// The raw value is shown in metres unless it parses to 1000 or more. "350" shows "約
		// 350公尺", "1500" shows "約 1.5 公里", and non-numeric text is shown raw.
		String distanceMeters = "約 " + distance + "公尺";
		try {
            double distanceMtr = Double.parseDouble(distance);
            if (distanceMtr >= 1000) {
                distanceMeters = "約 " + roundToTwoDecimals(distanceMtr/1000) + " 公里";
            }
        } catch (Exception e) {

        }
		// For example, 350 m and a wait of 5 give "約 350公尺,5分鐘"; a missing ExpectMins leaves just
		// "分鐘".
		tv_distance.setText(distanceMeters + "," + estinatedWaitingTime + "分鐘");

		// A score that does not parse, such as "n/a", hides both the text and the bar, even though
		// the text was already set. "4.5" shows "評分:4.5" and 4.5 stars.
		if (!score.equals("")) {
            try {
                tv_score.setText("評分:" + score);
                tv_score.setVisibility(View.VISIBLE);
                float rat = (float) Double.parseDouble(score);
                score_ratingbar.setRating(rat);
                score_ratingbar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                tv_score.setVisibility(View.GONE);
                score_ratingbar.setVisibility(View.GONE);
            }
		}
		else {
		    tv_score.setVisibility(View.GONE);
		    score_ratingbar.setVisibility(View.GONE);
        }

        // The hint is chosen in priority order: introduction, then phone, then the showCar flag.
        // Drivers are numbered from 1, so position 0 reads "駕駛1".
        String texttohiddone = "";
        String numberstr = String.valueOf(position + 1);
        if (!driverIntroduce.equals("")) {
            texttohiddone = "駕駛" + numberstr +"點選後可查看駕駛簡介或叫車。";
        } else if (!phoneNo.equals("")) {
			texttohiddone = "駕駛" + numberstr + "點選後可撥打電話或叫車。";
        } else {
        	if ((NetworkService.showCar == 1)) {
                texttohiddone = "駕駛" + numberstr + "點選後可查看位置。";
            } else {
                texttohiddone = "駕駛" + numberstr + "點選後可叫車。";
            }
        }
        tv_drivername.setText(texttohiddone);

		return convertView;
	}

}
