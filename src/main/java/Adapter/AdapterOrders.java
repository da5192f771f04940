/*
 * Holds orders as raw JSON objects and builds each list row from an Order made of the object and
 * its "rate" sub-object. Each row shows the tariff badge, route, cost, time until filing, a
 * filing-date badge, the estimated distance from the driver's last known position, the seller for
 * exchange orders and a pay-type icon. Each row's tag is set to the order's id, or 0 when the JSON
 * could not be parsed. addOrder, removeOrder and update replace the backing array and refresh the
 * list. setLocation stores the position used for the distance and redraws every row.
 */
package Adapter;

import Models.Order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterOrders extends BaseAdapter {

    private Context ctx;
    /**
     * Each element must have an "id" and a "rate" object for its row to be parsed.
     */
    private JSONArray list_orders = new JSONArray();

    /**
     * Stay null until setLocation is called; until then no distance is shown.
     */
    private Double lat_current = null;
    private Double lon_current = null;

    public AdapterOrders(Context _context) {
        ctx = _context;
    }

    @Override
    public int getCount() {
        return list_orders.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // метод вызывается операционной системой для каждого элемента грида
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_orders_child, null);

        }
        Order order = null;
        try {
            // On a JSONException, order stays null and the row is tagged 0 with its fields left as
            // the recycled view had them.
            order = new Order(ctx, list_orders.getJSONObject(position), list_orders.getJSONObject(position).getJSONObject("rate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //берем элементы
        ImageView imageType = (ImageView) view.findViewById(R.id.imageType);
        TextView textAddress = (TextView) view.findViewById(R.id.textAddress);
        TextView textCost = (TextView) view.findViewById(R.id.textCost);
        TextView textAppDistance = (TextView) view.findViewById(R.id.textAppDistance);
        TextView textTime = (TextView) view.findViewById(R.id.textAppTime);
        TextView textSeller = (TextView) view.findViewById(R.id.textSeller);
        ImageView ivPayType = (ImageView) view.findViewById(R.id.ivPayType);
        FrameLayout llTypeTariffLayout = (FrameLayout) view.findViewById(R.id.llTypeLayout);
        LinearLayout linear_layout_app_data = (LinearLayout) view.findViewById(R.id.LinearLayoutAppDataOrder);
        TextView tvNameType = (TextView) view.findViewById(R.id.tvNameType);
        TextView tvDateBadge = (TextView) view.findViewById(R.id.textViewDateOrder);
        if (order != null) {
            imageType.setImageResource(order.getIcon());

            // An empty first letter hides the tariff badge; otherwise the rate colour string is
            // parsed and painted as a filled circle behind the letter.
            if(order.rate.shortFirstLetter.equals("")){
                llTypeTariffLayout.setVisibility(View.GONE);
            }else{
                int color = Color.parseColor(order.rate.color);
                AdapterOrders.setGradientColors(llTypeTariffLayout, color);
                tvNameType.setText(order.rate.shortFirstLetter);
                llTypeTariffLayout.setVisibility(View.VISIBLE);
            }


            textAddress.setText(order.route.toString());
            textCost.setText(order.toStringRate());

            if (!order.date_filing.equals("0")) {

                // date_filing is read as epoch seconds and turned into whole minutes from now. For
                // example, 150 minutes ahead gives hour 2 and minute 30.
                long delta_minute = (Long.valueOf(order.date_filing) - System.currentTimeMillis() / 1000) / 60;

                int hour = (int) delta_minute / 60;

                int minute = Math.abs((int) delta_minute % 60);

                // Anything at most four minutes away, including past times, hides the countdown.
                // At or above 24 hours the display switches to days and hours, so 1500 minutes
                // gives hour 25 and is shown as 1 day 01 hour.
                if(delta_minute>4){
                    String t;
                    if (hour == 0) {
                        t = String.format("%d "+ctx.getString(R.string.minute), minute);
                    } else if (hour < 24) {
                        t = String.format("%d " +ctx.getString(R.string.hour)+" %02d "+ctx.getString(R.string.minute), hour, minute);
                    } else {
                        t = String.format("%d "+ctx.getString(R.string.day)+" %02d "+ctx.getString(R.string.hour), hour / 24, Math.abs(hour % 24));
                    }
                    textTime.setVisibility(View.VISIBLE);
                    textTime.setText(t);
                } else {
                    textTime.setVisibility(View.GONE);
                }
                // Takes the text after the last space, or the whole string if there is none, and
                // shows that part in bold inside the full date.
                String dateHhMm = order.GetFilingDate().substring(order.GetFilingDate().lastIndexOf(' ')+1);
                tvDateBadge.setText(order.GetFilingDate());
                setBoldSubString(tvDateBadge, order.GetFilingDate(), dateHhMm);
                tvDateBadge.setVisibility(View.VISIBLE);

            } else {
                textTime.setVisibility(View.GONE);
                tvDateBadge.setVisibility(View.GONE);
            }



            // A coordinate of exactly 0 is treated as unset, the same as null.
            if (lat_current!=null && lon_current!=null && lat_current!=0 && lon_current!=0){
                try {
                    // Distance is measured from the first route point only.
                    double address_lat = order.route.route_array.getJSONObject(0).getDouble("lat");
                    double address_lon = order.route.route_array.getJSONObject(0).getDouble("lon");

                    Location locationA = new Location("point A");

                    locationA.setLatitude(address_lat);
                    locationA.setLongitude(address_lon);

                    Location locationB = new Location("point B");

                    locationB.setLatitude(lat_current);
                    locationB.setLongitude(lon_current);

                    // Straight-line metres are converted to km, raised by 30%, then truncated. For
                    // example, 3000 m becomes 3.0 km, then 3.9, then 3, which is under 4 and so
                    // gets the highlighted background.
                    float distance = (locationA.distanceTo(locationB))/1000;

                    int result_distance = (int)( distance + distance * 0.3 );

                    textAppDistance.setText("~ "+result_distance+" "+ctx.getString(R.string.km));
                    textAppDistance.setVisibility(View.VISIBLE);

                    if (result_distance<4){
                        linear_layout_app_data.setBackgroundResource(R.drawable.backgroung_app_data_order);
                    }else{
                        linear_layout_app_data.setBackgroundResource(0);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    textAppDistance.setVisibility(View.GONE);
                    linear_layout_app_data.setBackgroundResource(0);
                }
            } else {
                textAppDistance.setVisibility(View.GONE);
                linear_layout_app_data.setBackgroundResource(0);
            }

            // The seller is shown only for exchange-status orders, with the phone number in
            // brackets when one is present.
            if (!order.seller.equals("") && order.status.equals(Order.STATUS_ORDER_EXCHANGE)){
                String text_seller = order.seller;

                if (!order.seller_tel.equals("")){
                    text_seller += " ("+order.seller_tel+")";
                }

                textSeller.setText(text_seller);
                textSeller.setVisibility(View.VISIBLE);
            } else {
                textSeller.setVisibility(View.GONE);
            }

            //установка оплаты
            if(!(order.toStringPayType()).equals("")){
                int orderPayType = order.pay_type;
                // Pay types 1, 2 and 3 all show the same icon, and any other value hides it.
                switch (orderPayType){
                    case 1:
                    case 3:
                    case 2:
                        ivPayType.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.ic_order_beznal));
                        ivPayType.setVisibility(View.VISIBLE);
                        break;
                    default:
                        ivPayType.setVisibility(View.GONE);
                }
            } else {
                ivPayType.setVisibility(View.GONE);
            }
            // The tag carries the order id so a row can be matched to its order.
            view.setTag(order.id);
        } else {
            view.setTag(0);
        }

        return view;
    }

    public void addOrder(JSONObject order) {
        try {
            // Dropping any existing entry with the same id first makes addOrder act as
            // replace-or-append, with the new copy at the end. A non-numeric or missing id skips
            // this step, so the order is appended as is.
            removeOrder(Long.valueOf(order.getString("id")));
        } catch (NumberFormatException e ) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        list_orders.put(order);
        update(list_orders);
    }

    public void removeOrder(long order_id) {
        // Builds a new array without the entries whose id matches; entries whose id cannot be read
        // are dropped too, because the exception skips their put.
        JSONArray new_list_order = new JSONArray();

        for (int i = 0; i < list_orders.length(); i++) {
            try {
                long id = list_orders.getJSONObject(i).getLong("id");
                if (order_id != id) {
                    new_list_order.put(list_orders.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        list_orders = new_list_order;
        update(list_orders);
    }

    public void setLocation(double lat, double lon) {
        lat_current = lat;
        lon_current = lon;
        notifyDataSetChanged();
    }

    public void update(JSONArray _list_orders) {
        list_orders = _list_orders;
        notifyDataSetChanged();
    }
    /**
     * A colour value of 0 is replaced by a random opaque colour. Using the same colour at both
     * gradient ends gives a solid oval.
     */
    public static void setGradientColors(View view, int colors) {
        Random rnd = new Random();

        int alpha = 255;

        int color1 = colors == 0 ? Color.argb(alpha, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)) : colors;

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color1, color1 });
        gradient.setShape(GradientDrawable.OVAL);
        view.setBackgroundDrawable(gradient);
    }
    public static void setBoldSubString(TextView view, String fulltext, String subText) {
        // The text must be set as SPANNABLE so that getText can be cast to Spannable. The span
        // covers the first occurrence of subText.
        view.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) view.getText();
        int i = fulltext.indexOf(subText);
        str.setSpan(new StyleSpan(Typeface.BOLD), i, i + subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
