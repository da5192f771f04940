/*
 * Shows the driver's parking spots as a grid of tiles and keeps that grid current. When the view
 * is created, the fragment reads the driver id, taxi code and cached list from the settings store,
 * builds the adapter and registers a receiver. Each update broadcast then replaces the list, the
 * server parking and the queue number, and pushes them into the adapter. The column count follows
 * orientation and the screen's smaller side in dp. Menu items leave the queue on a worker thread,
 * open other screens or ask by broadcast for the end-shift dialog, and pref_db is only assigned in
 * onCreateView.
 */
package fragments;

import Adapter.AdapterParkingList;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityOrderType;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.ActivitySendSOS;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrdersBricks extends Fragment {
    final String LOG_TAG = "FragmentOrdersBricks";
    public static final String KEY_LISTORDERS = "listOrders";
    public static final String KEY_EXITEM_POSITION = "exItemPosition";
    public static final String KEY_EXLIST_STATE = "exListState";
    public static final String KEY_EXLIST_POSITION = "exListPosition";
    public static final String KEY_LIST_STATE = "ListState";
    public static final String KEY_TAB_INDEX = "tabIndex";
    public static final String ACTION_RESTORE_ORDERS = "ru.renrarex.renrarexTaxi.FragmentOrders.RestoreOrders";

    // UI
    private GridView parkingView;

    // ADAPTERS FOR UI
    private AdapterParkingList adapterParkingList;

    /**
     * These two hold the last values delivered by the update broadcast; number_in_queue stays null
     * until the first broadcast arrives, so the initial render passes null.
     */
    private String parking_from_server;
    private String number_in_queue;
    private DbAdapterSetting pref_db;
    private ApiRenrarex renrarex;
    private Context ctx;

    /**
     * Starts as an empty array, so the list is never null even if the cached JSON fails to parse.
     */
    private JSONArray array_parkings_list = new JSONArray();

    private String id_driver = "";
    private String code_taxi = "";

    /**
     * Only the parking-update action is handled, and any exception, including malformed list JSON,
     * is printed and swallowed; when parsing fails the array is not reassigned, so the grid keeps
     * showing the previous list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Bundle data = intent.getExtras();

                if ("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings".equals(action)) {
                    array_parkings_list = new JSONArray(data.getString("parking_list"));
                    parking_from_server = data.getString("parking_from_server");
                    number_in_queue = data.getString("number_in_queue");
                    UpdateParkingsView(array_parkings_list, parking_from_server);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public FragmentOrdersBricks() {
        //necessary empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the fragment's menu callbacks are never invoked.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        yaTransition(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_orders_bricks, menu);

        // The end-shift entry is removed unless the setting holds something other than "0", and a
        // missing setting counts as "0"; because pref_db is assigned in onCreateView, this relies
        // on the view being created before the menu.
        if (pref_db._getString("shift_manual_end", "0").equals("0")) {
            menu.findItem(R.id.menu_overflow).getSubMenu().removeItem(R.id.end_shift);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_orders_bricks, container,
                false);
        ctx = getActivity();
        renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        pref_db = DbAdapterSetting.getInstance(ctx);
        id_driver = pref_db.getString("id_driver", "");
        code_taxi = pref_db.getString("code", "");
        // Marks the bricks screen as the open one; the orders menu item sets this back to "0"
        // before switching.
        pref_db.put("bricks_opened", "1");

        // Paired with the unregister call in onDestroyView, so updates reach the fragment only
        // while its view exists.
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings"));

        try {
            // Shows the last cached list at once; on bad JSON the empty array from the field
            // initializer is kept.
            array_parkings_list = new JSONArray(pref_db.getString("temp_parkings", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parkingView = (GridView) view.findViewById(R.id.gridView1);
        parkingView.setEmptyView(view.findViewById(android.R.id.empty));
        adapterParkingList = new AdapterParkingList(ctx, array_parkings_list);
        // The adapter's queue id marks where the driver is queued, and "0" means nowhere, matching
        // the checks in onOptionsItemSelected and UnSetParking.
        adapterParkingList.queue_parking_id = pref_db.getString("queue_parking", "0");
        parkingView.setAdapter(adapterParkingList);
        parkingView.setNumColumns(2);

        // Converting pixels to dp and taking the smaller side gives the same value in either
        // orientation; for example, 1080x1920 px at density 3 gives 360x640 dp and a smallest side
        // of 360.
        float scaleFactor = getResources().getDisplayMetrics().density;
        float widthDp = getResources().getDisplayMetrics().widthPixels / scaleFactor;
        float heightDp = getResources().getDisplayMetrics().heightPixels / scaleFactor;

        float size_minimal_dp;
        if (widthDp < heightDp) {
            size_minimal_dp = widthDp;
        } else {
            size_minimal_dp = heightDp;
        }

        // Portrait always gets two columns; only landscape scales with screen size.
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            parkingView.setNumColumns(2);
        } else {
            setDensityView(size_minimal_dp);
        }

        // On first render the stored queue parking id stands in the server-parking slot.
        UpdateParkingsView(array_parkings_list, pref_db.getString("queue_parking", "0"));

        return view;
    }

    /**
     * The three checks are not exclusive and run in order, so the last match wins: 320 dp gives 2
     * columns, 360 gives 3, and 600 passes the first check (3) and then the third (4).
     */
    private void setDensityView(float size_minimal_dp) {
        if (size_minimal_dp >= 360) { //большие телефоны и планшеты
            parkingView.setNumColumns(3);
        } if (size_minimal_dp < 360) { //маленькие телефоны
            parkingView.setNumColumns(2);
        } if (size_minimal_dp > 540) {
            parkingView.setNumColumns(4);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the same smallest-side value as onCreateView, since the grid is kept across
        // the change and only its column count is updated.
        float scaleFactor = getResources().getDisplayMetrics().density;
        float widthDp = getResources().getDisplayMetrics().widthPixels / scaleFactor;
        float heightDp = getResources().getDisplayMetrics().heightPixels / scaleFactor;

        float size_minimal_dp;
        if (widthDp < heightDp) {
            size_minimal_dp = widthDp;
        } else {
            size_minimal_dp = heightDp;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            parkingView.setNumColumns(2);
        } else {
            setDensityView(size_minimal_dp);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_unset_parking:
                // A value of "0" means no queued parking, so only a toast is shown and no server
                // call is made.
                if (pref_db.getString("queue_parking", "0").equals("0")) {
                    Toast.makeText(ctx, getString(R.string.parkig_not_set), Toast.LENGTH_SHORT).show();
                } else {
                    UnSetParking();
                }
                break;

            case R.id.menu_order_type:
                startActivity(new Intent(ctx, ActivityOrderType.class));
                break;

            case R.id.end_shift:
                showEndShiftDialog();
                break;

            case R.id.menu_sos:
                ActivitySendSOS.startIntent(ctx);
                break;

            case R.id.menu_orders:
                // The flag is cleared before the host swaps in the orders fragment; the cast
                // assumes the host is ActivityParking.
                pref_db.put("bricks_opened", "0");
                ((ActivityParking) ctx).loadFragment(R.string.drawername_orders);
                break;

            default:
                // Unhandled items return false so that other handlers can still process them.
                return result;
        }
        return true;
    }

    private void showEndShiftDialog() {
        // Nothing is shown here; the dialog appears only if a receiver listens for this action.
        Intent i = new Intent("ACTION_SHOW_DIALOG_END_SHIFT");
        ctx.sendBroadcast(i);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver that onCreateView registered on the same captured ctx.
        ctx.unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows a progress dialog, then calls the server off the main thread. On success, the stored
     * queue id and the adapter's id both become "0", with the adapter change posted to the main
     * thread because views may only be touched there. On failure, a connection-error toast is
     * posted. The dialog is dismissed in both cases.
     */
    public void UnSetParking() {
        Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.wait));

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (renrarex.UnSetParking()) { // on success
                    pref_db.put("queue_parking", "0");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adapterParkingList.queue_parking_id = "0";
                            adapterParkingList.notifyDataSetChanged();
                        }
                    });
                } else {
                    showMessage(ctx.getString(R.string.error_connection));
                }
                Dialogs.dismissProgressDialog(ctx);
            }
        }).start();
    }

    public void UpdateParkingsView(JSONArray arr, String parking_from_server) {
        // The queue number comes from the field rather than a parameter, so it is whatever the
        // last broadcast delivered, or null before any broadcast.
        adapterParkingList.setParking(arr, parking_from_server, number_in_queue);
    }

    private void showMessage(final String text) {
        // Posting to the main looper lets worker threads, such as the one in UnSetParking, call
        // this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to null the private child fragment manager field declared on the
            // support Fragment class; if the field is missing or cannot be set, the checked
            // exception is rethrown unchecked and the detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void yaTransition(Bundle savedInstanceState) {
        // The event is reported only on a fresh creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) {
            try {
                YandexMetrica.reportEvent("ПЕРЕХОД", new JSONObject().put("ПАРКОВКИ", "").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
