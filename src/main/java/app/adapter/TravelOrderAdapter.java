/*
 * Renders each travel-order bundle as a row showing the code, memo, start area, destination, car
 * type, car, price and a hint line. Missing keys and null bundles become empty strings. An empty
 * car type or car hides that line. The hint depends on the AllowInputAddress flag and on how many
 * semicolon-separated parts the Town value has.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

import java.util.List;

public class TravelOrderAdapter extends ArrayAdapter {
    private LayoutInflater inflater = null;
    /**
     * Holds the same list that was given to the superclass, so getView indexes it directly by
     * position.
     */
    List items = null;

    public TravelOrderAdapter(Context context, List list) {
        super(context, R.layout.item_travel_order_history, list);
        this.inflater = LayoutInflater.from(context);
        this.items = list;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout linearLayout;
        View row;
        String town;
        String county;
        String addressMemo;
        String dest;
        String travelCode;
        String travelMemo;
        String allowInputAddress;
        String carType;
        String car;
        String fee;
        // The row container is kept as the view tag, so a recycled row skips its lookup. The child
        // views are still looked up on every bind.
        if (view == null) {
            row = this.inflater.inflate(R.layout.item_travel_order_history, null);
            linearLayout = (LinearLayout) row.findViewById(R.id.itemTraOrderHisLL);
            row.setTag(linearLayout);
        } else {
            linearLayout = (LinearLayout) view.getTag();
            row = view;
        }
        TextView codeText = (TextView) linearLayout.findViewById(R.id.txTravelCode);
        TextView memoText = (TextView) linearLayout.findViewById(R.id.txTravelMemo);
        TextView startText = (TextView) linearLayout.findViewById(R.id.txTravelStart);
        TextView destText = (TextView) linearLayout.findViewById(R.id.txTravelDest);
        TextView carTypeText = (TextView) linearLayout.findViewById(R.id.txCarType);
        TextView carText = (TextView) linearLayout.findViewById(R.id.txTravelCar);
        TextView priceText = (TextView) linearLayout.findViewById(R.id.txTravelPrice);
        TextView tipText = (TextView) linearLayout.findViewById(R.id.txTravelTip);
        Bundle bundle = (Bundle) this.items.get(position);
        if (bundle != null) {
            travelCode = bundle.containsKey("TravelCode") ? bundle.getString("TravelCode") : "";
            travelMemo = bundle.containsKey("TravelMemo") ? bundle.getString("TravelMemo") : "";
            // The flag is upper-cased. Only the value "0" is tested below.
            allowInputAddress = bundle.containsKey("AllowInputAddress") ? bundle.getString("AllowInputAddress").toUpperCase() : "";
            county = bundle.containsKey("County") ? bundle.getString("County") : "";
            town = bundle.containsKey("Town") ? bundle.getString("Town") : "";
            addressMemo = bundle.containsKey("CustAddrMemo") ? bundle.getString("CustAddrMemo") : "";
            dest = bundle.containsKey("Dest") ? bundle.getString("Dest") : "";
            carType = bundle.containsKey("CarType") ? bundle.getString("CarType") : "";
            car = bundle.containsKey("Car") ? bundle.getString("Car") : "";
            fee = bundle.containsKey("Fee") ? bundle.getString("Fee") : "";
        } else {
            town = "";
            county = "";
            addressMemo = "";
            dest = "";
            travelCode = "";
            travelMemo = "";
            allowInputAddress = "";
            carType = "";
            car = "";
            fee = "";
        }
        codeText.setText("代碼:" + travelCode);
        memoText.setText(travelMemo);
        // An empty town means the whole county, so the whole-area word goes between the county and
        // the address memo. For example, county "X" with an empty memo gives "起:X全區".
        if (town.equals("")) {
            startText.setText("起:" + county + "全區" + addressMemo);
        } else {
            startText.setText("起:" + county + town + addressMemo);
        }
        destText.setText("訖:" + dest);
        carTypeText.setText("車型:" + carType);
        // The label text is always set, but the line is hidden when its value is empty. This also
        // resets the visibility of recycled rows.
        if (carType.equals("")) {
            carTypeText.setVisibility(View.GONE);
        } else {
            carTypeText.setVisibility(View.VISIBLE);
        }
        carText.setText("車種:" + car);
        if (car.equals("")) {
            carText.setVisibility(View.GONE);
        } else {
            carText.setVisibility(View.VISIBLE);
        }
        priceText.setText("價格:" + fee);
        // The checks run in order. A flag of "0" wins regardless of the town value and says the
        // pickup address cannot be changed.
        if (allowInputAddress.equals("0")) {
            tipText.setText("點選後即可進行叫車(不可修改上車地)");
        } else if (town.split("\\;").length < 2 && !town.equals("")) {
            tipText.setText("點選後即可進行叫車(僅可修改  路/街/大道)");
        } else {
            tipText.setText("點選後即可進行叫車");
        }
        return row;
    }
}
