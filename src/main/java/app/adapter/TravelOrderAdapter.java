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
    List items = null;

    public TravelOrderAdapter(Context context, List list) {
        super(context, R.layout.item_travel_order_history, list);
        this.inflater = LayoutInflater.from(context);
        this.items = list;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        LinearLayout linearLayout;
        View view2;
        String string;
        String string2;
        String string3;
        String string4;
        String string5;
        String string6;
        String string7;
        String string8;
        String string9;
        String string10;
        if (view == null) {
            view2 = this.inflater.inflate(R.layout.item_travel_order_history, null);
            linearLayout = (LinearLayout) view2.findViewById(R.id.itemTraOrderHisLL);
            view2.setTag(linearLayout);
        } else {
            linearLayout = (LinearLayout) view.getTag();
            view2 = view;
        }
        TextView textView2 = (TextView) linearLayout.findViewById(R.id.txTravelCode);
        TextView textView3 = (TextView) linearLayout.findViewById(R.id.txTravelMemo);
        TextView textView4 = (TextView) linearLayout.findViewById(R.id.txTravelStart);
        TextView textView5 = (TextView) linearLayout.findViewById(R.id.txTravelDest);
        TextView textView6 = (TextView) linearLayout.findViewById(R.id.txCarType);
        TextView textView7 = (TextView) linearLayout.findViewById(R.id.txTravelCar);
        TextView textView8 = (TextView) linearLayout.findViewById(R.id.txTravelPrice);
        TextView textView9 = (TextView) linearLayout.findViewById(R.id.txTravelTip);
        Bundle bundle2 = (Bundle) this.items.get(i);
        if (bundle2 != null) {
            string5 = bundle2.containsKey("TravelCode") ? bundle2.getString("TravelCode") : "";
            string6 = bundle2.containsKey("TravelMemo") ? bundle2.getString("TravelMemo") : "";
            string7 = bundle2.containsKey("AllowInputAddress") ? bundle2.getString("AllowInputAddress").toUpperCase() : "";
            string2 = bundle2.containsKey("County") ? bundle2.getString("County") : "";
            string = bundle2.containsKey("Town") ? bundle2.getString("Town") : "";
            string3 = bundle2.containsKey("CustAddrMemo") ? bundle2.getString("CustAddrMemo") : "";
            string4 = bundle2.containsKey("Dest") ? bundle2.getString("Dest") : "";
            string8 = bundle2.containsKey("CarType") ? bundle2.getString("CarType") : "";
            string9 = bundle2.containsKey("Car") ? bundle2.getString("Car") : "";
            string10 = bundle2.containsKey("Fee") ? bundle2.getString("Fee") : "";
        } else {
            string = "";
            string2 = "";
            string3 = "";
            string4 = "";
            string5 = "";
            string6 = "";
            string7 = "";
            string8 = "";
            string9 = "";
            string10 = "";
        }
        textView2.setText("代碼:" + string5);
        textView3.setText(string6);
        if (string.equals("")) {
            textView4.setText("起:" + string2 + "全區" + string3);
        } else {
            textView4.setText("起:" + string2 + string + string3);
        }
        textView5.setText("訖:" + string4);
        textView6.setText("車型:" + string8);
        if (string8.equals("")) {
            textView6.setVisibility(View.GONE);
        } else {
            textView6.setVisibility(View.VISIBLE);
        }
        textView7.setText("車種:" + string9);
        if (string9.equals("")) {
            textView7.setVisibility(View.GONE);
        } else {
            textView7.setVisibility(View.VISIBLE);
        }
        textView8.setText("價格:" + string10);
        if (string7.equals("0")) {
            textView9.setText("點選後即可進行叫車(不可修改上車地)");
        } else if (string.split("\\;").length < 2 && !string.equals("")) {
            textView9.setText("點選後即可進行叫車(僅可修改  路/街/大道)");
        } else {
            textView9.setText("點選後即可進行叫車");
        }
        return view2;
    }
}
