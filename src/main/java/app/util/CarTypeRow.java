package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.activity.NewCallTaxiActivity;
import com.zalvenor.calltaxi.activity.SystemSetupActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of up to three car-type pictures (the car types of the login reply). Each cell's tag is
 * Boolean.TRUE while it is the chosen one; the rows of a group share one choice. names holds each
 * cell's picture file name (a value of NetworkService.carPictureMap, or the car type + ".png").
 */
public class CarTypeRow {
    static final int COLUMNS = 3;
    static final int SELECTED_COLOR = Color.rgb(255, 213, 79);

    Activity activity = null;
    LinearLayout row = null;
    public List<LinearLayout> cells = new ArrayList<>();
    public String[] names = {"", "", ""};
    List<TextView> fareTexts = new ArrayList<>();
    List group = null;
    boolean selectable = false;

    public CarTypeRow(Activity activity) {
        this.activity = activity;
        row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < COLUMNS; i++) {
            final int index = i;
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectable && !names[index].equals("")) {
                        new ClickFeedbackTask(v).start();
                        setSelected(index, true);
                        onItemChosen(carTypeOf(names[index]));
                    }
                }
            });
            TextView fare = new TextView(activity);
            fare.setGravity(Gravity.CENTER_HORIZONTAL);
            fare.setTextColor(Color.BLACK);
            fare.setVisibility(View.GONE);
            cell.addView(fare);
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            cells.add(cell);
            fareTexts.add(fare);
        }
    }

    public View getView() {
        return row;
    }

    /** Whether a tap on a picture chooses it. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** The rows whose cells share the choice with this one. */
    public void setGroup(List rows) {
        this.group = rows;
    }

    public void setItem(int index, String name, Drawable drawable) {
        names[index] = name == null ? "" : name;
        ImageView image = new ImageView(activity);
        image.setImageDrawable(drawable);
        image.setContentDescription(names[index]);
        cells.get(index).addView(image, 0);
        cells.get(index).setTag(Boolean.FALSE);
    }

    public void setFareText(int index, String text) {
        fareTexts.get(index).setText(text);
        fareTexts.get(index).setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
    }

    /** Chooses cell index (and clears the rest of the group), or clears it. */
    public void setSelected(int index, boolean selected) {
        if (selected) {
            List rows = group != null ? group : Collections.singletonList(this);
            for (Object o : rows) {
                CarTypeRow r = (CarTypeRow) o;
                for (int i = 0; i < COLUMNS; i++) {
                    if (!r.names[i].equals("")) {
                        r.mark(i, false);
                    }
                }
            }
        }
        mark(index, selected);
    }

    void mark(int index, boolean selected) {
        cells.get(index).setTag(selected);
        cells.get(index).setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
    }

    /** Chooses the cell of a car type (or of a picture name); false when this row has none. */
    public boolean select(String name) {
        if (name == null || name.equals("")) {
            return false;
        }
        Object picture = NetworkService.carPictureMap.get(name);
        for (int i = 0; i < COLUMNS; i++) {
            if (names[i].equals(name) || names[i].equals(picture) || names[i].equals(name + ".png")) {
                setSelected(i, true);
                return true;
            }
        }
        return false;
    }

    /** The names of the chosen cells. */
    public List<String> getSelectedNames() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < COLUMNS; i++) {
            if (Boolean.TRUE.equals(cells.get(i).getTag())) {
                list.add(names[i]);
            }
        }
        return list;
    }

    /** The car type whose picture is named name (carPictureMap's key), else the name without ".png". */
    static String carTypeOf(String name) {
        for (Object key : NetworkService.carPictureMap.keySet()) {
            String value = (String) NetworkService.carPictureMap.get(key);
            if (value != null && value.startsWith(name)) {
                return (String) key;
            }
        }
        return name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
    }

    /** Tells the screen which car type was tapped. */
    void onItemChosen(String carType) {
        if (activity instanceof SystemSetupActivity) {
            ((SystemSetupActivity) activity).selectCarType(carType);
        } else if (activity instanceof NewCallTaxiActivity) {
            ((NewCallTaxiActivity) activity).selectFleet(carType);
        }
    }
}
