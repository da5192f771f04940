/*
 * Lets the user view and edit the settings held by a Robot object: on/off states, search radius,
 * lead time, a booking time window, urgent and booking map points, airport choices and a go-home
 * flag. onCreateView reads stored preferences and builds the widgets. Unless robot use is
 * disabled, it also loads the Robot and copies its fields into the widgets through
 * updateViewsValues. Click handlers, dialogs and map results write edits back into that one Robot
 * instance, some at once and some only when save reads the widgets. The save menu item sends the
 * Robot, and only after a successful send stores it locally and broadcasts
 * ACTION_ROBOT_SETTING_CHANGED. A location broadcast, registered in onCreateView and unregistered
 * in onDestroyView, keeps the current driver position that the map picker starts from.
 */
package fragments;

import Adapter.AdapterAiroport;

import Db.DbAdapterSetting;

import Models.Robot;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityImhereMap;
import com.renrarex.renrarexTaxi.ActivityOrderType;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRobot2 extends Fragment {

    private Context ctx;
    private LinearLayout linear_layout_robots;
    private LinearLayout linear_layout_checkbox;
    private LinearLayout linear_layout_checkbox2;
    private LinearLayout linear_layout_checkbox3;
    private LinearLayout linear_layout_airoport;
    private LinearLayout linear_layout_type_order_chb;
    private LinearLayout linear_layout_yandex;
    private CheckBox turn_checkbox;
    private CheckBox turn_checkbox2;
    private CheckBox turn_checkbox3;
    private CheckBox turn_checkbox4;
    private LinearLayout LinearLayoutMain;
    private LinearLayout LinearLayoutParams;
    private Spinner spinner_radius;
    private Spinner spinner_feed;
    private Button button_booking_time_from;
    private Button button_booking_time_to;
    private Button button_booking_geo;
    private Button button_booking_geo_reset;
    private Button button_urgent_geo;
    private Button button_urgent_geo_reset;
    private AlertDialog dialog_airoport;
    private TextView text_airoport_dist;
    /**
     * Radius choices in kilometres. The radius spinner's positions match this array one to one,
     * and save multiplies the chosen text by 1000 to get metres, so "3" becomes 3000.
     */
    String[] data_km = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /**
     * Lead-time choices in minutes. Save multiplies the chosen text by 60 to get seconds, so "30"
     * becomes 1800.
     */
    String[] data_minute = {"10", "15", "20", "25", "30", "35", "40", "45"};
    private DbAdapterSetting pref_db;
    /**
     * True only while save is waiting on robot.send; a save request that arrives while it is true
     * is ignored entirely.
     */
    private boolean in_process = false;

    /**
     * Stays null when the stored "enable_robot" setting is "0". updateViewsValues and both
     * reset-button helpers check for null before using it.
     */
    private Robot robot;
    /**
     * Used by both getTimeString overloads: two-digit day, abbreviated month name in the default
     * locale, then 24-hour hours and minutes.
     */
    private static String FORMAT_TIME = "dd MMM HH:mm";
    /**
     * Sent with no extras after a successful save, so other components can reload the robot
     * settings.
     */
    public static final String ACTION_ROBOT_SETTING_CHANGED = "ACTION_ROBOT_SETTING_CHANGED";
    private Toast mToast;
    /**
     * Latest driver position from the location broadcast, 0 until the first broadcast arrives. The
     * map buttons start from it when no point has been chosen yet.
     */
    public double urgent_current_lat = 0;
    public double urgent_current_lon = 0;
    public double booking_current_lat = 0;
    public double booking_current_lon = 0;
    /**
     * Keeps a second tap on either date button from opening another date-time dialog while one is
     * showing. Every dialog outcome, and the early exit for a missing start time, clears it again.
     */
    private boolean flagClickParams = false;
    /**
     * The two request codes tell onActivityResult which map point, urgent or booking, a returned
     * location belongs to.
     */
    private final int REQUEST_CODE_URGENT_MAP = 0;
    private final int REQUEST_CODE_BOOKING_MAP = 1;
    private AdapterAiroport adapter_airoport;
    /**
     * Filled in onCreateView before initViews runs. initViews and openYandexTaximeter act only
     * when both strings are non-empty.
     */
    private String yandex_login = "";
    private String yandex_password = "";

    /**
     * Builds a new formatter on each call, so the current default locale is used every time.
     */
    private String getTimeString(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME, Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the fragment's onCreateOptionsMenu is never called, and the save item
        // would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Only a fresh creation, with no saved state, reports the analytics event. A recreation,
        // for example after rotation, does not count it again.
        yaTransition(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_robot2, container, false);
        // The host activity is captured once here. Every listener uses it, and onDestroyView uses
        // it to unregister the receiver, so registration and unregistration happen on the same
        // context.
        ctx = getActivity();
        // prefs
        pref_db = DbAdapterSetting.getInstance(ctx);
        // A missing setting defaults to "1"; only the exact value "0" turns the robot section off.
        String enable_robot = pref_db.getString("enable_robot", "1");
        yandex_login = pref_db.getString("yandex_login", "");
        yandex_password = pref_db.getString("yandex_password", "");

        // интерфейс
        initViews(view);

        // создаем робота
        if (enable_robot.equals("0")) {
            // With the robot disabled, the whole robot area is made inactive and robot stays null,
            // so no stored values are shown.
            ApiRenrarex.enableDisableView(linear_layout_robots, false);
        } else {
            robot = new Robot(ctx);
            // Must come before updateViewsValues, which copies the loaded fields into the widgets;
            // in the other order the widgets would show the Robot's unloaded defaults.
            robot.load();
            updateViewsValues();
        }
        // Registered once per view creation and removed in onDestroyView, so each view lifetime
        // holds exactly one registration. The receiver only updates the current-position fields.
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
        // Called here as well as inside updateViewsValues, so the reset buttons are hidden when
        // robot is null. Both helpers treat a null robot as having no point.
        updateButtonBookingGeoReset();
        updateButtonUrgentGeoReset();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Open dialogs are closed before the view goes away, so none outlives its window. The
        // receiver is then removed from the same ctx it was registered on.
        dismissDialogs();
        ctx.unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // Returns true, consuming the event, only for the save item. Other items return false so
        // the activity or other fragments can handle them.
        switch (item.getItemId()) {
            case R.id.menu_save:
                save();
                b = true;
                break;
            default:
                b = false;
                break;
        }
        return b;
    }

    /**
     * Must run after ctx and the stored credentials are set: ctx builds the spinner adapters, and
     * the credentials decide whether the external-app row is shown.
     */
    private void initViews(View view) {
        this.linear_layout_robots = (LinearLayout) view.findViewById(R.id.LinearLayoutRobotRenrarex);
        this.linear_layout_checkbox = (LinearLayout) view.findViewById(R.id.LinearLayoutCheckbox);
        this.linear_layout_checkbox2 = (LinearLayout) view.findViewById(R.id.LinearLayoutCheckbox2);
        this.linear_layout_checkbox3 = (LinearLayout) view.findViewById(R.id.LinearLayoutCheckbox3);
        this.linear_layout_airoport = (LinearLayout) view.findViewById(R.id.LinearLayoutRobotAiroport);
        this.linear_layout_type_order_chb = (LinearLayout) view.findViewById(R.id.llTypeOrderChb);
        this.linear_layout_yandex = (LinearLayout) view.findViewById(R.id.llYandexRobot);
        this.linear_layout_type_order_chb.setOnClickListener(onClickTTypeOrderListener);
        this.linear_layout_airoport.setOnClickListener(on_click_airoport_layout);
        this.linear_layout_yandex.setOnClickListener(on_click_yandex_layout);
        this.LinearLayoutMain = (LinearLayout) view.findViewById(R.id.LinearLayoutMain);
        this.LinearLayoutParams = (LinearLayout) view.findViewById(R.id.LinearLayoutParams);
        this.turn_checkbox = (CheckBox) view.findViewById(R.id.checkBox1);
        this.turn_checkbox.setOnClickListener(on_checked_checkbox);
        this.turn_checkbox2 = (CheckBox) view.findViewById(R.id.checkBox2);
        this.turn_checkbox2.setOnClickListener(on_checked_checkbox2);
        this.turn_checkbox3 = (CheckBox) view.findViewById(R.id.checkBox3);
        this.turn_checkbox3.setOnClickListener(on_checked_checkbox3);
        this.turn_checkbox4 = (CheckBox) view.findViewById(R.id.checkBox4);
        this.turn_checkbox4.setOnClickListener(on_checked_checkbox4);

        // The external-app row is only ever made visible here, never hidden, so without
        // credentials its visibility comes from the layout.
        if (!yandex_login.equals("") && !yandex_password.equals("")) {
            this.linear_layout_yandex.setVisibility(View.VISIBLE);
        }

        this.spinner_radius = (Spinner) view.findViewById(R.id.spinner1);
        // Both spinners show the string arrays directly, which lets updateViewsValues pick a
        // position with indexOfString and lets save parse the selected text back into a number.
        ArrayAdapter<String> adapter_km = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, data_km);
        adapter_km.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner_radius.setAdapter(adapter_km);
        this.spinner_radius.setPrompt(ctx.getText(R.string.km));
        this.spinner_feed = (Spinner) view.findViewById(R.id.spinner2);
        ArrayAdapter<String> adapter_minute = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, data_minute);
        adapter_minute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner_feed.setAdapter(adapter_minute);
        this.spinner_feed.setPrompt(ctx.getText(R.string.minute));

        this.button_booking_time_from = (Button) view.findViewById(R.id.button_booking_time_from);
        this.button_booking_time_from.setOnClickListener(on_button_booking_time_from);
        // A long press on the "from" button clears both bounds, and a long press on the "to"
        // button clears only the end. Either way setBookingTime then fills in the earliest allowed
        // values.
        this.button_booking_time_from.setOnLongClickListener(onlong_button_booking_time_from);
        this.button_booking_time_to = (Button) view.findViewById(R.id.button_booking_time_to);
        this.button_booking_time_to.setOnClickListener(on_button_booking_time_to);
        this.button_booking_time_to.setOnLongClickListener(onlong_button_booking_time_to);
        this.button_urgent_geo = (Button) view.findViewById(R.id.button_urgent_geo);
        this.button_urgent_geo.setOnClickListener(on_button_urgent_geo);
        this.button_urgent_geo_reset = (Button) view.findViewById(R.id.button_urgent_geo_reset);
        this.button_urgent_geo_reset.setOnClickListener(on_button_urgent_geo_reset);
        this.button_booking_geo = (Button) view.findViewById(R.id.button_booking_geo);
        this.button_booking_geo.setOnClickListener(on_button_booking_geo);
        this.button_booking_geo_reset = (Button) view.findViewById(R.id.button_booking_geo_reset);
        this.button_booking_geo_reset.setOnClickListener(on_button_booking_geo_reset);
        this.text_airoport_dist = (TextView) view.findViewById(R.id.textViewAiroport);
    }

    /**
     * Sends an explicit login intent to the external app's package, with the stored login,
     * password and phone as extras. It does nothing when either credential is empty.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing activity of that app forward instead of
     * stacking a new one.
     */
    private void openYandexTaximeter() {
        try {
            if (!yandex_login.equals("") && !yandex_password.equals("")) {
                Intent intent_yandex = new Intent("ru.yandex.taximeter.action.LOGIN");
                intent_yandex.setPackage("ru.yandex.taximeter");
                intent_yandex.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent_yandex.putExtra("login", yandex_login);
                intent_yandex.putExtra("password", yandex_password);
                intent_yandex.putExtra("phone", pref_db.getString("phone", ""));
                ctx.startActivity(intent_yandex);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "Необходимо установить ЯндексТаксометр", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Copies the loaded robot into every widget. It also forces the express and booking states off
     * in memory when the stored permission settings don't allow them.
     */
    private void updateViewsValues() {
        if (robot != null) {
            // The airport dialog edits this adapter's list, and its positive button copies that
            // list back into robot.booking_airports.
            this.adapter_airoport = new AdapterAiroport(ctx, robot.booking_airports);
            this.text_airoport_dist.setText(this.adapter_airoport.getText());
            String express_allow_text;
            // Both permission flags default to "0", meaning not allowed, when the setting is
            // missing.
            if (pref_db.getString("robot_express_allow", "0").equals("1")) {
                express_allow_text = getString(R.string.robot_set_enable);
            } else {
                express_allow_text = "-";
            }
            String booking_allow_text;
            if (pref_db.getString("robot_booking_allow", "0").equals("1")) {
                booking_allow_text = getString(R.string.robot_booking);
            } else {
                booking_allow_text = "-";
            }
            if (express_allow_text.equals("-")) {
                // Express is forced to "0" and its checkbox disabled, so the user cannot switch it
                // on, and save then sends it as off.
                robot.state_express = "0";
                this.turn_checkbox.setEnabled(false);
            }
            if (booking_allow_text.equals("-")) {
                // Booking gets the same treatment: forced to "0" and its checkbox disabled.
                robot.state_booking = "0";
                this.turn_checkbox3.setEnabled(false);
            }

            // вкл выкл express
            if (robot.state_express.equals("1")) {
                // An active express state tints its row and shows the express parameters;
                // otherwise the row turns red and the parameters are hidden. checked_express_view
                // repeats this when the box is clicked.
                turn_checkbox.setChecked(true);
                linear_layout_checkbox.setBackgroundResource(R.drawable.backgroung_active);
                LinearLayoutMain.setVisibility(View.VISIBLE);
            } else {
                turn_checkbox.setChecked(false);
                linear_layout_checkbox.setBackgroundResource(R.color.red);
                LinearLayoutMain.setVisibility(View.GONE);
            }

            // вкл выкл chain
            if (robot.state_chain.equals("1")) {
                turn_checkbox2.setChecked(true);
            } else {
                turn_checkbox2.setChecked(false);
            }

            // вкл выкл booking
            if (robot.state_booking.equals("1")) {
                turn_checkbox3.setChecked(true);
                linear_layout_checkbox3.setBackgroundResource(R.drawable.backgroung_active);
                LinearLayoutParams.setVisibility(View.VISIBLE);
            } else {
                turn_checkbox3.setChecked(false);
                linear_layout_checkbox3.setBackgroundResource(R.color.red);
                LinearLayoutParams.setVisibility(View.GONE);
            }

            // дистанция
            if (robot.radius / 1000 == 0) {
                // Radius is stored in metres, and integer division turns 3000 into "3", found at
                // position 2. A radius under 1000 gives 0 and selects position 4, "5" km. A value
                // missing from the list, such as 15000, also falls back to position 4.
                this.spinner_radius.setSelection(4);
            } else {
                int pos = indexOfString(String.valueOf(robot.radius / 1000), data_km);
                if (pos == -1) {
                    pos = 4;
                }
                this.spinner_radius.setSelection(pos);
            }

            // за сколько минут до
            if (robot.booking_until / 60 == 0) {
                // booking_until is in seconds, so 1800/60 gives "30" at position 4. A value under
                // 60 seconds, or an unmatched one such as 3000 ("50"), falls back to position 6,
                // "40" minutes.
                this.spinner_feed.setSelection(6);
            } else {
                int pos = indexOfString(String.valueOf(robot.booking_until / 60), data_minute);
                if (pos == -1) {
                    pos = 6;
                }
                this.spinner_feed.setSelection(pos);
            }

            // предв, дата от
            if (robot.booking_time_from > 0) {
                // Zero means the bound is unset, and the button then keeps its layout text.
                this.button_booking_time_from.setText(getTimeString(robot.booking_time_from));
            }

            // предв, дата до
            if (robot.booking_time_to > 0) {
                this.button_booking_time_to.setText(getTimeString(robot.booking_time_to));
            }

            // предв, geo
            if ((robot.geo_point_lat > 0) & (robot.geo_point_lon > 0)) {
                // Both coordinates are shown with five decimals, separated by "; ". Unless both
                // are above zero, the button keeps its layout text.
                this.button_booking_geo.setText(String.format("%.5f; %.5f", robot.geo_point_lat, robot.geo_point_lon));
            }

            // срочные, geo
            if ((robot.geo_point_urgent_lat > 0) & (robot.geo_point_urgent_lon > 0)) {
                this.button_urgent_geo.setText(String.format("%.5f; %.5f", robot.geo_point_urgent_lat, robot.geo_point_urgent_lon));
            }

            // вернуться домой из экспрэс, go_home
            if (robot.state_go_home.equals("1")) {
                turn_checkbox4.setChecked(true);
            } else {
                turn_checkbox4.setChecked(false);
            }
            // Run after the points are copied, so each reset button shows only when its point is
            // set.
            updateButtonBookingGeoReset();
            updateButtonUrgentGeoReset();
        }
    }

    /**
     * Shows the urgent reset button when robot exists and at least one urgent coordinate is
     * non-zero. The pair 0,0 is the "no point" marker that the reset handler writes.
     */
    private void updateButtonUrgentGeoReset() {
        boolean flag_visible = false;
        if (robot != null) {
            if ((robot.geo_point_urgent_lat == 0) & (robot.geo_point_urgent_lon == 0)) {
                flag_visible = false;
            } else {
                flag_visible = true;
            }
        }
        if (flag_visible) {
            this.button_urgent_geo_reset.setVisibility(View.VISIBLE);
        } else {
            this.button_urgent_geo_reset.setVisibility(View.GONE);
        }
    }

    /**
     * The booking counterpart of updateButtonUrgentGeoReset: visible only when robot exists and
     * the booking point is not 0,0.
     */
    private void updateButtonBookingGeoReset() {
        boolean flag_visible = false;
        if (robot != null) {
            if ((robot.geo_point_lat == 0) & (robot.geo_point_lon == 0)) {
                flag_visible = false;
            } else {
                flag_visible = true;
            }
        }
        if (flag_visible) {
            this.button_booking_geo_reset.setVisibility(View.VISIBLE);
        } else {
            this.button_booking_geo_reset.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the checkbox after the click has already toggled it. Turning express off also unchecks
     * the chain and go-home boxes and sets robot.state_go_home to "0" at once. The chain state
     * reaches robot only when save reads its box.
     */
    private void checked_express_view() {
        if (turn_checkbox.isChecked()) {
            linear_layout_checkbox.setBackgroundResource(R.drawable.backgroung_active);
            LinearLayoutMain.setVisibility(View.VISIBLE);
        } else {
            linear_layout_checkbox.setBackgroundResource(R.color.red);
            LinearLayoutMain.setVisibility(View.GONE);
            turn_checkbox2.setChecked(false);
            turn_checkbox4.setChecked(false);
            robot.state_go_home = "0";
        }
    }

    private void checked_chain_view() {
    }

    /**
     * Changes only the view. The booking state is copied into robot when save reads the checkbox.
     */
    private void checked_booking_view() {
        if (turn_checkbox3.isChecked()) {
            linear_layout_checkbox3.setBackgroundResource(R.drawable.backgroung_active);
            LinearLayoutParams.setVisibility(View.VISIBLE);
        } else {
            linear_layout_checkbox3.setBackgroundResource(R.color.red);
            LinearLayoutParams.setVisibility(View.GONE);
        }
    }

    /**
     * Go-home writes straight into robot on every click, because save copies the other checkboxes
     * but never reads this one.
     */
    private void checked_gohome_view() {
        if (turn_checkbox4.isChecked()) {
            robot.state_go_home = "1";
        } else {
            robot.state_go_home = "0";
        }
    }

    private View.OnClickListener on_checked_checkbox = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checked_express_view();
        }
    };

    private View.OnClickListener on_checked_checkbox2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checked_chain_view();
        }
    };

    private View.OnClickListener on_checked_checkbox3 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checked_booking_view();
            // The booking reset button's visibility is refreshed after each booking toggle.
            updateButtonBookingGeoReset();
        }
    };

    private View.OnClickListener on_checked_checkbox4 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checked_gohome_view();
        }
    };

    private View.OnClickListener on_click_yandex_layout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openYandexTaximeter();
        }
    };

    private View.OnClickListener on_click_airoport_layout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The list uses the same adapter instance that produces the summary text, so
            // selections made in the list are what the positive button copies into robot.
            final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_robot_airoports, null);
            ListView lw = (ListView) dialogLayout.findViewById(R.id.listView1);
            lw.setAdapter(adapter_airoport);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // Not cancelable and with only a positive button, so the user can close it only by
            // saving; dismissDialogs can also close it.
            builder.setTitle(R.string.robot_airoport_select)
                    .setCancelable(false)
                    .setView(dialogLayout)
                    .setPositiveButton(R.string.robot_airoport_save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Logs.e("adapter_airoport.items", adapter_airoport.items.toString());
                            // robot now holds the adapter's item list, and the summary text is
                            // rebuilt from the same adapter.
                            robot.booking_airports = adapter_airoport.items;
                            text_airoport_dist.setText(adapter_airoport.getText());
                        }
                    });
            // Kept in a field so dismissDialogs can close it when the view is destroyed.
            dialog_airoport = builder.create();
            dialog_airoport.show();
        }
    };

    private View.OnClickListener onClickTTypeOrderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(ctx, ActivityOrderType.class));
        }
    };

    private View.OnLongClickListener onlong_button_booking_time_from = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Zeroing both bounds makes setBookingTime set the start to now plus 40 minutes and
            // the end to one hour after that.
            robot.booking_time_from = 0;
            robot.booking_time_to = 0;
            setBookingTime();
            return true;
        }
    };

    private View.OnLongClickListener onlong_button_booking_time_to = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Zeroing only the end makes setBookingTime set it to start plus one hour. The same
            // call also moves the start forward if it is now less than 40 minutes ahead.
            robot.booking_time_to = 0;
            setBookingTime();
            return true;
        }
    };

    private View.OnClickListener on_button_booking_time_from = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flagClickParams) return;
            flagClickParams = true;
            if (mToast != null) mToast.cancel();
            final Calendar calendar = Calendar.getInstance();
            if (robot.booking_time_from == 0) {
                // With no start set, the dialog opens 40 minutes (2,400,000 ms) from now, the
                // earliest value setBookingTime accepts.
                calendar.setTimeInMillis(System.currentTimeMillis() + 40 * 60 * 1000);
            } else {
                calendar.setTimeInMillis(robot.booking_time_from);
            }
            Dialogs.showDialogDateTime(ctx, calendar, new Dialogs.OnDialogDateTimeListener() {
                @Override
                public void onPositiveResult(final Calendar date) {
                    robot.booking_time_from = date.getTimeInMillis();
                    // A start closer than 40 minutes is kept only long enough for the toast,
                    // because setBookingTime then moves it to now plus 40 minutes.
                    if (robot.booking_time_from < System.currentTimeMillis() + 40 * 60 * 1000) {
                        if (mToast != null) mToast.cancel();
                        mToast = Toast.makeText(ctx, ctx.getString(R.string.robot_datefrom_correct), Toast.LENGTH_SHORT);
                        mToast.show();
                    }
                    setBookingTime();
                    flagClickParams = false;
                }

                @Override
                public void onNegativeResult() {
                    flagClickParams = false;
                }

                @Override
                public void onCancel() {
                    flagClickParams = false;
                }
            });
        }
    };

    private View.OnClickListener on_button_booking_time_to = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flagClickParams) return;
            flagClickParams = true;
            // An end time needs a start first. The flag is cleared here because no dialog opens to
            // clear it.
            if (robot.booking_time_from == 0) {
                if (mToast != null) mToast.cancel();
                mToast = Toast.makeText(ctx, ctx.getString(R.string.robot_need_datefrom), Toast.LENGTH_SHORT);
                mToast.show();
                flagClickParams = false;
            } else {
                final Calendar calendar = Calendar.getInstance();
                // When the end is unset (0) or before the start, the dialog opens one hour
                // (3,600,000 ms) after the start.
                if (robot.booking_time_to < robot.booking_time_from) {
                    calendar.setTimeInMillis(robot.booking_time_from + 60 * 60 * 1000);
                } else {
                    calendar.setTimeInMillis(robot.booking_time_to);
                }
                Dialogs.showDialogDateTime(ctx, calendar, new Dialogs.OnDialogDateTimeListener() {
                    @Override
                    public void onPositiveResult(final Calendar date) {
                        robot.booking_time_to = date.getTimeInMillis();
                        // An end before the start triggers the toast, and setBookingTime then
                        // replaces it with start plus one hour.
                        if (robot.booking_time_to < robot.booking_time_from) {
                            if (mToast != null) mToast.cancel();
                            mToast = Toast.makeText(ctx, ctx.getString(R.string.robot_dateto_correct), Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                        setBookingTime();
                        flagClickParams = false;
                    }

                    @Override
                    public void onNegativeResult() {
                        flagClickParams = false;
                    }

                    @Override
                    public void onCancel() {
                        flagClickParams = false;
                    }
                });
            }
        }
    };

    private View.OnClickListener on_button_urgent_geo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mToast != null) mToast.cancel();
            final double lat = robot.geo_point_urgent_lat;
            final double lon = robot.geo_point_urgent_lon;
            // A stored point of 0,0 counts as unset. The map then opens at the current position,
            // which is also passed as the driver's own location. The chosen point comes back in
            // onActivityResult under REQUEST_CODE_URGENT_MAP.
            final boolean flag_empty_geo = (lon == 0) & (lat == 0);
            final Intent intent = ActivityImhereMap.getIntent(ctx, "", flag_empty_geo ? urgent_current_lat : lat, flag_empty_geo ? urgent_current_lon : lon, urgent_current_lat, urgent_current_lon);
            startActivityForResult(intent, REQUEST_CODE_URGENT_MAP);
        }
    };

    private View.OnClickListener on_button_urgent_geo_reset = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mToast != null) mToast.cancel();
            // Writing 0,0 marks the urgent point as unset. The button goes back to its prompt
            // text, and the reset button hides itself.
            robot.geo_point_urgent_lat = 0;
            robot.geo_point_urgent_lon = 0;
            button_urgent_geo.setText(ctx.getString(R.string.robot_specify_map));
            updateButtonUrgentGeoReset();
        }
    };

    private View.OnClickListener on_button_booking_geo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mToast != null) mToast.cancel();
            final double lat = robot.geo_point_lat;
            final double lon = robot.geo_point_lon;
            // Same flow as the urgent button, but with the booking point and booking position, and
            // with REQUEST_CODE_BOOKING_MAP.
            final boolean flag_empty_geo = (lon == 0) & (lat == 0);
            final Intent intent = ActivityImhereMap.getIntent(ctx, "", flag_empty_geo ? booking_current_lat : lat, flag_empty_geo ? booking_current_lon : lon, booking_current_lat, booking_current_lon);
            startActivityForResult(intent, REQUEST_CODE_BOOKING_MAP);
        }
    };

    private View.OnClickListener on_button_booking_geo_reset = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mToast != null) mToast.cancel();
            // Writing 0,0 marks the booking point as unset, the same way the urgent reset works.
            robot.geo_point_lat = 0;
            robot.geo_point_lon = 0;
            button_booking_geo.setText(ctx.getString(R.string.robot_specify_map));
            updateButtonBookingGeoReset();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with no extras, or that are not RESULT_OK, are ignored, so backing out of the
        // map leaves the stored point unchanged. A missing "lat" or "lon" reads as 0, and a 0,0
        // result counts as unset for the reset button.
        if (intent != null) {
            final Bundle data = intent.getExtras();
            if ((data != null) && !data.isEmpty()) {
                if (resultCode == Activity.RESULT_OK) {
                    switch (requestCode) {
                        case REQUEST_CODE_URGENT_MAP: {
                            robot.geo_point_urgent_lat = data.getDouble("lat", 0);
                            robot.geo_point_urgent_lon = data.getDouble("lon", 0);
                            button_urgent_geo.setText(String.format("%.5f; %.5f", robot.geo_point_urgent_lat, robot.geo_point_urgent_lon));
                            updateButtonUrgentGeoReset();
                            break;
                        }
                        case REQUEST_CODE_BOOKING_MAP: {
                            robot.geo_point_lat = data.getDouble("lat", 0);
                            robot.geo_point_lon = data.getDouble("lon", 0);
                            button_booking_geo.setText(String.format("%.5f; %.5f", robot.geo_point_lat, robot.geo_point_lon));
                            updateButtonBookingGeoReset();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void dismissDialogs() {
        if (dialog_airoport != null) dialog_airoport.dismiss();
        Dialogs.dismissDialogDateTime(ctx);
    }

    /**
     * Checks the same action string used at registration, then hands the extras to
     * locationChanged.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action)) {
                locationChanged(data);
            }
        }
    };

    /**
     * Missing keys read as 0.0. The booking and urgent positions both follow the driver.
     */
    public void locationChanged(Bundle location) {
        urgent_current_lat = booking_current_lat = location.getDouble("lat");
        urgent_current_lon = booking_current_lon = location.getDouble("lon");
    }

    /**
     * Linear search with exact string comparison. Returns the first matching position, or -1 when
     * there is none: "3" in data_km gives 2, and "15" gives -1.
     */
    public int indexOfString(String search_string, String[] domain) {
        int index = -1;
        for (int i = 0; i < domain.length; i++) {
            if (search_string.equals(domain[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Overload for stored epoch milliseconds, formatted in the device's default time zone and
     * locale.
     */
    private String getTimeString(long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return getTimeString(calendar);
    }

    /**
     * Keeps the start at least 40 minutes (2,400,000 ms) ahead of now and the end no earlier than
     * the start, then shows both. For example, a start 10 minutes ahead moves to 40 minutes ahead,
     * and an end before that start becomes start plus one hour (3,600,000 ms).
     */
    private void setBookingTime() {
        if (robot.booking_time_from < System.currentTimeMillis() + 40 * 60 * 1000) {
            robot.booking_time_from = System.currentTimeMillis() + 40 * 60 * 1000;
        }
        this.button_booking_time_from.setText(getTimeString(robot.booking_time_from));

        if (robot.booking_time_to < robot.booking_time_from) {
            robot.booking_time_to = robot.booking_time_from + 60 * 60 * 1000;
        }
        this.button_booking_time_to.setText(getTimeString(robot.booking_time_to));
    }

    /**
     * Rejects empty or zero spinner values with a toast. Otherwise it copies the checkbox states,
     * the radius in metres and the lead time in seconds into robot, with update_by "0", and calls
     * robot.send. Only a successful send leads to robot.save, a confirmation toast and the
     * broadcast. After a failed send, robot keeps the new values in memory but nothing is stored.
     */
    private void save() {
        if (!in_process) {
            final String radius = this.spinner_radius.getSelectedItem().toString();
            final String feed_time = this.spinner_feed.getSelectedItem().toString();
            if (radius.equals("") || feed_time.equals("")) {

                Toast.makeText(ctx, ctx.getString(R.string.robot_error_parameteres), Toast.LENGTH_LONG).show();

            } else {
                if (radius.equals("")) {
                    Toast.makeText(ctx, ctx.getString(R.string.robot_error_parameteres), Toast.LENGTH_LONG).show();
                } else {
                    // With the current arrays every choice is non-zero, for example "5" becomes
                    // 5000 and "40" becomes 2400. This check fails only if an array gains a "0".
                    if (Integer.valueOf(radius) * 1000 != 0 && Integer.valueOf(feed_time) * 60 != 0) {
                        // вкл или выкл
                        String state_express = "0";
                        String state_chain = "0";
                        String state_booking = "0";

                        // вкл выкл express
                        if (turn_checkbox.isChecked()) {
                            state_express = "1";
                        }

                        // вкл выкл chain
                        if (turn_checkbox2.isChecked()) {
                            state_chain = "1";
                        }

                        // вкл выкл booking
                        if (turn_checkbox3.isChecked()) {
                            state_booking = "1";
                        }

                        // If any of these assignments throws, the user sees the parameter-error
                        // toast and the method returns before anything is sent.
                        try {
                            robot.state_express = state_express;
                            robot.state_chain = state_chain;
                            robot.state_booking = state_booking;
                            robot.radius = Integer.valueOf(radius) * 1000;
                            robot.booking_until = Integer.valueOf(feed_time) * 60;
                            robot.update_by = "0";
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, ctx.getString(R.string.robot_error_parameteres), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // send returns its result directly, so in_process is cleared again before
                        // save returns, in both branches.
                        in_process = true;
                        if (!robot.send()) {
                            in_process = false;
                            Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
                        } else {
                            robot.save();
                            Toast.makeText(ctx, ctx.getString(R.string.robot_saved), Toast.LENGTH_LONG).show();
                            in_process = false;
                            // Broadcast only after the local save, so anything reacting to it
                            // reads the stored settings.
                            ctx.sendBroadcast(new Intent(ACTION_ROBOT_SETTING_CHANGED));
                        }
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.robot_error_parameteres), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // After detaching, reflection clears the support Fragment's private mChildFragmentManager
        // field, so a later attach does not reuse the child fragment manager from this attachment.
        // A missing field or refused access is rethrown as RuntimeException.
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends one YandexMetrica event with a one-key JSON object whose value is an empty string.
     * JSONObject.put only throws JSONException for values such as NaN, so the catch is there only
     * because the exception is checked.
     */
    private void yaTransition(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            try {
                YandexMetrica.reportEvent("ПЕРЕХОД", new JSONObject().put("АВТОВЗЯТИЕ", "").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
