/*
 * Shows one taxi order being worked by the driver, in three or two tabs: order info, a taximeter
 * panel and a map. The fragment builds its views, then loads the order and status from its
 * arguments, a saved bundle or a Travel record. After that it follows broadcasts from a background
 * order service, which carry timer, cost, status and location updates. Status buttons send the
 * next status to the server on worker threads and record it in Travel. UI updates are posted back
 * to the main thread. The in_procces_completing flag tells the service to pause and makes the
 * receiver ignore service updates while a failure is being sent.
 */
package fragments;

import Adapter.AdapterOrder2Info;

import Db.DbAdapterSetting;

import Models.GeocodingGoogle;
import Models.Order;
import Models.OrderRate2;
import Models.Robot;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.MapBase;
import Tools.MapOSM;
import Tools.MapPoint;
import Tools.MapTool;
import Tools.MapYandex;
import Tools.MediaRenrarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.ActivityOrder;
import com.renrarex.renrarexTaxi.ActivityOrder2Completed;
import com.renrarex.renrarexTaxi.ActivitySendSOS;
import com.renrarex.renrarexTaxi.Manifest;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import travel.Travel;
import travel.TravelDetails;

public class FragmentOrder extends Fragment {

    /**
     * Bundle key for the selected tab name; it is read from the fragment arguments in onCreateView
     * and written by saveInstanceState.
     */
    public static final String KEY_TAB_NAME = "TabName";
    /**
     * Broadcast actions sent by set_in_procces_completing (the first two) and by onDestroyView
     * (the restore action), so other components can react to this fragment's state.
     */
    public static final String ACTION_NO_PROCCESS = "ru.renrarex.renrarexTaxi.FragmentOrder.NoProccess";
    public static final String ACTION_PROCCESS = "ru.renrarex.renrarexTaxi.FragmentOrder.Proccess";
    public static final String ACTION_RESTORE_ORDER = "ru.renrarex.renrarexTaxi.FragmentOrder.RestoreOrder";

    private ApiRenrarex renrarex;
    private Context ctx;
    public Bundle extras;
    private DbAdapterSetting pref_db;
    private SharedPreferences pref1;

    /**
     * True while a failure request is in flight; while it is set, the broadcast receiver drops
     * timer and order-data updates so they cannot overwrite state during completion.
     */
    public boolean in_procces_completing = false;

    /**
     * Every change of the flag is also broadcast, so the service sees the same processing state as
     * this fragment.
     */
    private void set_in_procces_completing(boolean is_In_procces_completing) {
        this.in_procces_completing = is_In_procces_completing;
        if (in_procces_completing) {
            sendActionToService(FragmentOrder.ACTION_PROCCESS, new Bundle());
        } else {
            sendActionToService(FragmentOrder.ACTION_NO_PROCCESS, new Bundle());
        }
    }

    private boolean get_in_procces_completing() {
        return in_procces_completing;
    }

    /**
     * Copy of the "gps" setting; preCameStatus only checks the distance to the pickup point when
     * this is not "0".
     */
    public String enable_gps = "0";

    /**
     * Rate at trip start and current rate, both re-parsed from JSON on each timer broadcast and
     * shown in the rate dialog.
     */
    public OrderRate2 rateStart;
    public OrderRate2 rateNow;

    /**
     * Joined as "country, city" for the geocoding query when the map tab opens on an order without
     * a route.
     */
    public String country = "";
    public String city = "";

    private TabHost mTabHost;

    private Button buttonStatus;
    private ImageButton imageButtonAction;
    private ImageButton buttonNavi;

    private Button buttonProstoi;
    private TextView textTime;
    private TextView textCost;
    private TextView textCostUnity;
    private TextView textDistance;
    private TextView textRate;
    private TextView textSpeed;
    private TextView textZoneName;

    private TextView textTaxometr;

    private LinearLayout LinearLayoutAssign;
    private LinearLayout linear_layout_robot;
    private TextView text_robot_state;
    private ProgressBar progress_bar_robot;

    private Button buttonSOS;

    private ListView listInfo;
    private AdapterOrder2Info adapterInfo;

    /**
     * Elapsed seconds and distances for each stage (accepted, at client, client on board) plus
     * waiting time at pickup and in the trip. They come from Travel, the service timer or
     * arguments, and are forwarded to the completion screen.
     */
    public int time_Accepted = 0;
    public int time_UClienta = 0;
    public int time_ZabralClient = 0;
    public int time_Prostoi = 0;
    public int time_ProstoiTook = 0;

    /**
     * Stage distances in kilometres; Travel values in metres are divided by 1000 before landing
     * here, so 2500 m becomes 2.5.
     */
    public float distance_Accepted = 0;
    public float distance_UClienta = 0;
    public float distance_ZabralClient = 0;

    public Order order = new Order();
    private Robot robot;

    /**
     * Current order status. It drives button labels, visibility, which timer values are shown and
     * what the status button does next.
     */
    public String status_order = Order.STATUS_ORDER_ACCEPTED;
    /**
     * Raw order and rate JSON; order.init parses them, and actiontReceivedData compares new
     * strings with these to decide whether to re-parse.
     */
    public String data_order = "";
    public String data_order_rate = "";

    public String zone_name = "";
    /**
     * Cost breakdown mirrored from each timer broadcast; fields missing from a broadcast keep
     * their previous value. The full set is handed to the completion activity.
     */
    public float cost_total = 0;

    public float cost_feed = 0;
    public float cost_feed_mkad = 0;
    public float cost_feed_ex = 0;
    public float cost_waiting = 0;
    public float cost_waiting_took = 0;
    public float cost_minimal = 0;
    public float cost_options = 0;
    public float cost_taxometr = 0;
    public float cost_class = 0;
    public float cost_discount = 0;
    public float cost_transfers = 0;
    public int count_transfers = 0;

    /**
     * Whether the taximeter is counting, as reported by the service; shown in the taximeter label
     * and used to word the on/off question.
     */
    public boolean use_taxometr = true;
    public String details_by_zones = null;

    /**
     * Speed in km/h and the last location bundle (lat, lon, speed) from the GPS broadcast; null
     * until the first fix arrives.
     */
    public float speed_kmh = 0;
    public Bundle current_location = null;

    /**
     * Created with the fragment; worker threads post view updates through it instead of touching
     * views directly.
     */
    private Handler handler = new Handler();

    /**
     * Keeps tabName in step with the visible tab. It also prepares the map the first time it is
     * shown after each showContent.
     */
    private TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {

            // Store the name before anything else so saveInstanceState always records the tab the
            // user last saw.
            setTabName(mTabHost.getCurrentTab());

            if (tabId.equals(ctx.getString(R.string.order_map))) {

                // Yandex metrica
                yaMapTab();

                // обновить вид
                mMap.refresh();

                // tabMapChanged is reset by showContent and status changes, so the route or city
                // view is redrawn once per content refresh, not on every visit to the map tab.
                if (!tabMapChanged) {
                    tabMapChanged = true;
                    boolean find_city = true;
                    // With a route, draw it after a 100 ms delay so the map view is laid out
                    // first; without one, fall back to geocoding the city and zooming to it.
                    if (order.route!=null&&order.route.getLength() > 0) {
                        find_city = false;
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMap.setOrderRoute(order.route);
                            }
                        }, 100);
                    }
                    if (find_city) {
                        String sCountryCity = country + ", " + city;
                        runGeocoding(sCountryCity);
                    }
                }
            }

        }
    };

    // флаг - заказ Яндекса (действия выполняются в Яндекс.Таксометре)
    private boolean is_yandex;

    private LinearLayout sectionInfo;

    private int colorBackground;
    private int colorBackgroundEnabled;
    private int colorText;

    private AlertDialog alertAction;
    private AlertDialog alertConfirm;
    private AlertDialog alertFail;
    private AlertDialog alertPodacha;
    private AlertDialog alertTaxometr;

    /**
     * Registering for the options menu before super.onCreate lets onCreateOptionsMenu inflate this
     * fragment's menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    // Переопределяем создание меню для надутия собственное меню
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_order, menu);
    }

    // Функция обработки событий на кнопках меню
    @Override
    public boolean onOptionsItemSelected(MenuItem id){

        // любой пункт меню открывает диалог действий
        imageButtonAction.performClick();

        // The menu item itself needs no handling here, because the click above opens the actions
        // dialog for all of them.
        return super.onOptionsItemSelected(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views must exist before the order is loaded, because restoreInstanceState writes to
        // adapterInfo and listInfo.
        View view = inflater.inflate(R.layout.activity_order2tab, container, false);

        ctx = getActivity();

        renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        pref_db = DbAdapterSetting.getInstance(ctx);
        enable_gps = pref_db.getString("gps", "0");

        pref1 = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Read before initContent and showContent, because showTextTaxometr picks its text colour
        // from this theme name.
        theme_string = pref1.getString("Theme", "AppThemeDark");

        rateStart = new OrderRate2(ctx);
        rateNow = new OrderRate2(ctx);

        // Creates the tabs, map and click listeners; it must run before any show* method, which
        // all use the views bound here.
        initContent(view);

        Bundle extras = getArguments();

        // Arguments take priority over the saved bundle. With neither, restoreInstanceState asks
        // the service to rebroadcast the order.
        if (extras != null) {
            getDataOrder(extras);
        } else {
            restoreInstanceState(savedInstanceState);
        }

        // Если ранее были данные о поездке - получим из Travel
        TravelDetails details = Travel.getDetails(ctx, order.id);
        // A saved Travel record overrides counters and status from arguments, so a recreated
        // screen resumes with the timer values it had. An empty lastStatus keeps the status
        // already loaded.
        if (details != null) {
            distance_Accepted = (float) details.acceptFullDistanceMeters / 1000;
            distance_ZabralClient = (float) details.tookFullDistanceMeters / 1000;
            time_Accepted = (int) details.acceptFullTimeSec;
            time_ZabralClient = (int) details.tookFullTimeSec;
            time_Prostoi = (int) details.cameDowntimeSec;
            time_ProstoiTook = (int) details.tookDowntimeSec;
            cost_total = (float) details.lastTotalCost;
            if (!TextUtils.isEmpty(details.lastStatus)) {
                status_order = details.lastStatus;
            }
        }

        // Asks the service to send fresh order data; the answer arrives through the receiver
        // registered below.
        sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.RequestData", new Bundle());

        // выбираем вкладку из данных сохранения
        Bundle data = getArguments();
        // A saved tab name is mapped to an index that depends on whether the layout has two or
        // three tabs.
        if (data != null) {
            if (data.containsKey(KEY_TAB_NAME)) {
                String current_tab_name = data.getString(KEY_TAB_NAME);
                mTabHost.setCurrentTab(getTabIndex(current_tab_name));
            }
        }

        // One receiver serves all six actions; the service data action requires the sender to hold
        // the app's own permission.
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel"));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.Data"), Manifest.permission.C2D_MESSAGE, null);
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.FindZone"));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("com.renrarexTaxi.newOrderOptions"));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityMessage"));

        // The credentials are read before is_yandex() because the check needs both to be
        // non-empty, and data_order must already be loaded.
        yandex_login = pref_db.getString("yandex_login", "");
        yandex_password = pref_db.getString("yandex_password", "");
        is_yandex = is_yandex();

        // Full redraw, then an announcement sound if the order is still in the assigned state.
        showContent();

        vocalizeContent();

        return view;

    }

    private String yandex_login = "";
    private String yandex_password = "";
    /**
     * Treats the order as an external exchange order only when both credentials are stored and the
     * order JSON has exchange_type "yandex". A missing key or bad JSON returns false. When true,
     * the status button only shows a toast, because the action must be taken in the other app.
     */
    private boolean is_yandex() {

        // проверка на yandex - по типу заказа из json_data_orders
        // а также проверка есть ли пароль
        boolean is_yandex = false;
        try {
            if (!yandex_login.equals("")&&!yandex_password.equals("")) {
                JSONObject data_order_json = new JSONObject(data_order);
                String exchange_type = data_order_json.getString("exchange_type");
                if (exchange_type.equals("yandex")) {
                    is_yandex = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return is_yandex;
    }

    /**
     * Before the views go away, the current status, order JSON and tab name are broadcast as
     * ACTION_RESTORE_ORDER, and open dialogs are closed so they do not outlive their window.
     */
    @Override
    public void onDestroyView() {
        Intent intent = new Intent(FragmentOrder.ACTION_RESTORE_ORDER);
        intent.putExtras(saveInstanceState());
        ctx.sendBroadcast(intent);

        dismissDialogs();

        ctx.unregisterReceiver(broadcastReceiver);

        super.onDestroyView();
    }

    /**
     * Dialogs are closed on pause as well, since they hold the activity context.
     */
    @Override
    public void onPause() {
        dismissDialogs();
        super.onPause();
    }

    /**
     * Both orientations take the same path: the layout is re-inflated into the existing root and
     * all views are rebound and redrawn.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        if (getActivity() != null) {
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                populateViewForOrientation(inflater, (ViewGroup) getView());
            } else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                populateViewForOrientation(inflater, (ViewGroup) getView());
            }
        }

    }

    /**
     * initContent builds new tabs, a new map and new listeners on the fresh layout, and
     * showContent fills them from the fields, which survive the rebuild.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        View subview =  inflater.inflate(R.layout.activity_order2tab, viewGroup);

        initContent(subview);
        showContent();

    }

    // Getbunlde
    //-------------------------------------------------------------------------------
    private void getDataOrder(Bundle data) {
        // Each key is optional; missing ones keep the current field values. order.init then parses
        // whatever JSON is held.
        if (data != null) {
            if (data.containsKey("status_order"))
                status_order = data.getString("status_order");
            if (data.containsKey("data_order"))
                data_order = data.getString("data_order");
            if (data.containsKey("data_order_rate"))
                data_order_rate = data.getString("data_order_rate");
            if (data.containsKey("time_Accepted"))
                time_Accepted = data.getInt("time_Accepted");
            // An empty status means the bundle had none, so the status parsed from the order JSON
            // is used instead.
            order.init(ctx, data_order, data_order_rate);
            // init from saveInstanceState
            if (status_order == null || status_order.equals("")) {
                status_order = order.status;
            }
            // if status_order = came then ignore order.orig
            if (status_order.equals(Order.STATUS_ORDER_CAME) || status_order.equals(Order.STATUS_ORDER_TOOK)) {
                order.route.setIngnoreOrderToShow(true);
            }
        }
    }
    //-------------------------------------------------------------------------------

    // GEOCODING
    //-------------------------------------------------------------------------------
    private boolean fGeocoding = false;

    /**
     * fGeocoding stops a second lookup from starting while one is running. The lookup is blocking
     * and runs on the thread started by runGeocoding, and only the first result's viewport is used
     * for the zoom.
     */
    private void Geocoding(String query) {

        if (!fGeocoding) {
            fGeocoding = true;
            GeocodingGoogle gc = new GeocodingGoogle();
            gc.query(query);
            if (gc.getCount() > 0) {
                GeocodingGoogle.Geometry geometry = gc.getGeometry(0);
                zoomToSpan(geometry.viewport_southwest, geometry.viewport_northeast);
            }
            fGeocoding = false;
        }
    }

    private void runGeocoding(final String query) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoding(query);
            }
        });
        t.start();
    }

    private void zoomToSpan(MapPoint min, MapPoint max) {
        zoomToSpan(min.getLat(), max.getLat(), min.getLon(), max.getLon());
    }

    /**
     * Called from the geocoding thread, so the zoom is moved to the UI thread and then delayed 10
     * ms before the map is changed.
     */
    private void zoomToSpan(final double minLat, final double maxLat, final double minLon, final double maxLon) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMap.setZoomToSpan(minLat, maxLat, minLon, maxLon);
                        }
                    }, 10);
                }
            });
        }
    }

    private boolean tabMapChanged = false;
    //-------------------------------------------------------------------------------

    // TAB
    //-------------------------------------------------------------------------------
    private String tabName = "";
    /**
     * Each tab shows a view that is already inflated, so the content factory just returns it; the
     * tab label is an inflated tabs_bg view with the given text.
     */
    private void setupTab(final View view, String tag) {

        View tabview = createTabView(mTabHost.getContext(), tag);

        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return view;
            }
        });
        mTabHost.addTab(setContent);
    }

    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Turns a saved tab name into an index. The layout has three tabs (info 0, taxa 1, map 2) when
     * there is no sectionInfo, otherwise two (taxa 0, map 1). In the two-tab case "info" maps to
     * 0, and unknown or null names give 0.
     */
    private int getTabIndex(String tab_name) {

        // для регулярного заказа
        int tab_index = 0;
        if (tab_name != null) {
            if (sectionInfo == null) {
                if (tab_name.equals("info")) {
                    tab_index = 0;
                }
                if (tab_name.equals("taxa")) {
                    tab_index = 1;
                }
                if (tab_name.equals("map")) {
                    tab_index = 2;
                }
            } else {
                if (tab_name.equals("info")|tab_name.equals("taxa")) {
                    tab_index = 0;
                }
                if (tab_name.equals("map")) {
                    tab_index = 1;
                }
            }
        }
        return tab_index;
    }

    /**
     * Inverse of getTabIndex: with two tabs, index 0 is saved as "taxa", so "info" is never stored
     * then.
     */
    private void setTabName(int tab_index) {
        // для регулярного заказа
        if (sectionInfo == null) {
            if (tab_index == 0) {
                tabName = "info";
            }
            if (tab_index == 1) {
                tabName = "taxa";
            }
            if (tab_index == 2) {
                tabName = "map";
            }
        } else {
            if (tab_index == 0) {
                tabName = "taxa";
            }
            if (tab_index == 1) {
                tabName = "map";
            }
        }
    }

    //-------------------------------------------------------------------------------

    private MapBase mMap;
    /**
     * Binds every view and listener for the current layout and must run before showContent.
     * Whether the taxa layout contains sectionInfo decides between three tabs and two.
     */
    private void initContent(View view) {
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() is required before tabs can be added to a TabHost found by id.
        mTabHost.setup();

        View viewInfo = LayoutInflater.from(ctx).inflate(R.layout.diffadapter_order2_info, null);
        View viewTaxa = LayoutInflater.from(ctx).inflate(R.layout.diffadapter_order2_taxa, null);
        View viewMap = LayoutInflater.from(ctx).inflate(R.layout.diffadapter_order2_map, null);
        sectionInfo = (LinearLayout) viewTaxa.findViewById(R.id.sectionInfo);
        LinearLayoutAssign = (LinearLayout) view.findViewById(R.id.LinearLayoutAssign);
        linear_layout_robot = (LinearLayout) viewTaxa.findViewById(R.id.linearLayoutRobotState);

        // без sectionInfo список информации о заказе на отдельной вкладке,
        // иначе - на вкладке таксометра
        if (sectionInfo == null) {
            setupTab(viewInfo, getString(R.string.order_info));
            listInfo = (ListView) viewInfo.findViewById(R.id.listInfo);
            adapterInfo = new AdapterOrder2Info(ctx);
            listInfo.setAdapter(adapterInfo);
            listInfo.setEmptyView(viewInfo.findViewById(R.id.textListEmpty));
        } else {
            listInfo = (ListView) viewTaxa.findViewById(R.id.listInfo);
            adapterInfo = new AdapterOrder2Info(ctx);
            listInfo.setAdapter(adapterInfo);
            listInfo.setEmptyView(viewTaxa.findViewById(R.id.textListEmpty));
        }

        // Tapping the row whose label equals the options string opens the add-options screen;
        // other rows do nothing.
        listInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // запуск диалога опций если клик на опциях
                TextView textParamName = (TextView) view.findViewById(R.id.textParamName);
                if (textParamName.getText().toString().equals(ctx.getString(R.string.options))) {
                    order.addOptionIntent();
                }
            }
        });

        setupTab(viewTaxa, getString(R.string.order_taxa));
        setupTab(viewMap, getString(R.string.order_map));
        // The tab is set before the change listener is attached, so restoring it does not trigger
        // the map logic or report a map event.
        mTabHost.setCurrentTab(getTabIndex(tabName));
        mTabHost.setOnTabChangedListener(onTabChange);

        text_robot_state = (TextView) viewTaxa.findViewById(R.id.textViewRobotState);
        progress_bar_robot = (ProgressBar) viewTaxa.findViewById(R.id.progressBar1);

        imageButtonAction = (ImageButton) view.findViewById(R.id.imageButtonAction);
        buttonStatus = (Button) view.findViewById(R.id.buttonStatus);
        buttonSOS = (Button) view.findViewById(R.id.buttonSOS);
        buttonNavi = (ImageButton) view.findViewById(R.id.imageButtonAction2);

        imageButtonAction.setOnClickListener(buttonActionClick);
        buttonStatus.setOnClickListener(buttonStatusClick);
        buttonSOS.setOnClickListener(buttonSOSClick);

        // Picks the navigator type from a preference name; unknown names use the same type as
        // "Yandex". The current position is passed as the start when known.
        buttonNavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String naviName = pref1.getString("NavigatorAppArray", "");
                int naviType = 10;
                if (naviName.equals("Yandex")) {
                    naviType = 10;
                }
                if (naviName.equals("Google")) {
                    naviType = 20;
                }
                if (naviName.equals("Waze")) {
                    naviType = 30;
                }
                MapPoint from = null;

                if (current_location != null) {
                    from = new MapPoint(current_location.getDouble("lat"),
                            current_location.getDouble("lon"));
                }

                // Если заказ принят - навигация к адресу подачи
                if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
                    MapPoint p = order.route.getRoutePoint(0);
                    MapTool.startNavigator(ctx, naviType, from, p);
                } else if (status_order.equals(Order.STATUS_ORDER_CAME) || status_order.equals(Order.STATUS_ORDER_TOOK)) {

                    // диалог выбора адреса если больше двух адресов
                    if (order.route.route_array.length() > 2) {
                        Dialogs.showChooseAddressNavi(ctx, from, order.route, naviType);
                    } else {
                        MapPoint p = order.route.getRoutePoint(1);
                        MapTool.startNavigator(ctx, naviType, from, p);
                    }
                }
            }
        });

        buttonProstoi = (Button) viewTaxa.findViewById(R.id.buttonProstoi);
        buttonProstoi.setOnClickListener(buttonProstoiClick);

        textTime = (TextView) viewTaxa.findViewById(R.id.textTime);
        textCost = (TextView) viewTaxa.findViewById(R.id.textCost);
        textCostUnity = (TextView) viewTaxa.findViewById(R.id.textCostUnity);

        textDistance = (TextView) viewTaxa.findViewById(R.id.textDistance);
        textRate = (TextView) viewTaxa.findViewById(R.id.textRate);
        textSpeed = (TextView) viewTaxa.findViewById(R.id.textSpeed);
        textZoneName = (TextView) viewTaxa.findViewById(R.id.textZoneName);

        textTaxometr = (TextView) viewTaxa.findViewById(R.id.textView2);
        textTaxometr.setOnClickListener(textTaxometrClick);

        // Tapping the cost opens the rate dialog; calc_type 0 is passed as the fixed-price flag.
        textCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showDialogRate2(ctx, rateStart, rateNow, cost_transfers, (order.rate.calc_type == 0) , order.approx_cost);
            }
        });

        // The three osmmap names pick the OSM map class, and any other value, including an empty
        // one, picks MapYandex. The layer id is then set only for the six known names; other
        // values keep the map's default layer.
        String layer_name = pref1.getString("MultiMapLayerName", "");

        Drawable cursorDrawable = getResources().getDrawable(R.drawable.map_cursor);

        if (layer_name.equals("osmmap_scheme1")||layer_name.equals("osmmap_scheme2")||layer_name.equals("osmmap_satelite")) {
            mMap = new MapOSM(ctx, cursorDrawable);
        } else {
            mMap = new MapYandex(ctx, cursorDrawable);
        }

        mMap.init((ViewGroup) viewMap.findViewById(R.id.mapcontainer));
        mMap.autozoom = true;

        if (layer_name.equals("osmmap_scheme1")) {
            mMap.setLayerId(33);
        }
        if (layer_name.equals("osmmap_scheme2")) {
            mMap.setLayerId(34);
        }
        if (layer_name.equals("osmmap_satelite")) {
            mMap.setLayerId(35);
        }
        if (layer_name.equals("yandex_scheme")) {
            mMap.setLayerId(17);
        }
        if (layer_name.equals("yandex_narod")) {
            mMap.setLayerId(19);
        }
        if (layer_name.equals("yandex_gibrid")) {
            mMap.setLayerId(18);
        }

        // Theme attributes resolve to colour resource ids, used by showTextButtonProstoi to
        // highlight the waiting button; the TypedArray must be recycled after reading.
        TypedArray ta = ctx.obtainStyledAttributes(new int[] {R.attr.waiting_button_background, R.attr.waiting_button_enabled_background, R.attr.waiting_button_text_color});
        colorBackground = ta.getResourceId(0, 0);
        colorBackgroundEnabled = ta.getResourceId(1, 0);
        colorText = ta.getResourceId(2, 0);
        ta.recycle();

    }

    /**
     * Redraws every part of the screen from the fields. Resetting tabMapChanged makes the next map
     * tab visit redraw the route.
     */
    private void showContent() {
        textCostUnity.setText("");
        showDistanceTime();
        showTextRate();
        showTextCost();
        showTextButtonStatus();
        showTextButtonProstoi();
        showTextSpeed();
        showTextZoneName();
        showTextTaxometr();
        showRobotPanel();

        adapterInfo.addOrder(order);
        tabMapChanged = false;

    }

    /**
     * The panel is hidden when the enable_robot setting is "0". Otherwise the saved robot state is
     * loaded, and the panel shows as searching when express and chain are both "1" or booking is
     * "1", else as off.
     */
    private void showRobotPanel() {
        // скрыть плашку робота если флаг выключен
        if (pref_db.getString("enable_robot", "0").equals("0")) {
            linear_layout_robot.setVisibility(View.GONE);
        } else {
            linear_layout_robot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ActivityOrder) getActivity()).loadFragment(R.string.drawername_robot);
                }
            });
            robot = new Robot(ctx);
            robot.load();
            if ((robot.state_express.equals("1") && robot.state_chain.equals("1")) || robot.state_booking.equals("1")) {
                text_robot_state.setText(ctx.getString(R.string.robot_find_orders) + ": " + robot.toString());
                linear_layout_robot.setBackgroundResource(R.drawable.backgroung_active);
                progress_bar_robot.setVisibility(View.VISIBLE);
            } else {
                text_robot_state.setText(ctx.getString(R.string.robot_off));
                linear_layout_robot.setBackgroundResource(R.color.red);
                progress_bar_robot.setVisibility(View.GONE);
            }
        }
    }

    private void showTextTaxometr() {
        if (use_taxometr) {
            textTaxometr.setText(ctx.getString(R.string.but_taxometr_on));
            // Only the dark theme gets yellow text for the enabled taximeter; every other theme
            // gets black.
            if (theme_string.equals("AppThemeDark")) {
                textTaxometr.setTextColor(Color.YELLOW);
            } else {
                textTaxometr.setTextColor(Color.BLACK);
            }
        } else {
            textTaxometr.setText(ctx.getString(R.string.but_taxometr_off));
            textTaxometr.setTextColor(Color.RED);
        }
        textTaxometr.setPaintFlags(textTaxometr.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
    }

    private String theme_string;


    /**
     * An order with show_cost "0" always displays "0" instead of the computed total.
     */
    private void showTextCost() {
        if (order != null && order.show_cost != null && order.show_cost.equals("0")) {
            textCost.setText("0");
        } else {
            textCost.setText(renrarex.getCostString(cost_total));
        }
    }
    /**
     * Chooses the counters for the current stage: distance and time to the address before arrival,
     * then the waiting stage, then the trip. Any other status shows 0.
     */
    private void showDistanceTime() {

        int time_value = 0;
        float distance_value = 0;

        if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
            time_value = time_to_address;
            distance_value = distance_to_address;
        } else if (status_order.equals(Order.STATUS_ORDER_CAME)) {
            time_value = time_UClienta;
            distance_value = distance_UClienta;
        } else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
            time_value = time_ZabralClient;
            distance_value = distance_ZabralClient;
        }

        textTime.setText(renrarex.getTimeString(time_value));
        textDistance.setText(renrarex.getDistanceStringEx(distance_value));
    }
    /**
     * Sets the label to the next action for each status; only the assign status hides navigation
     * and SOS and shows the assign panel. Completed disables the button without changing its
     * label.
     */
    private void showTextButtonStatus() {

        if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
            buttonStatus.setText(ctx.getString(R.string.order_status_came));
            buttonNavi.setVisibility(View.VISIBLE);
            buttonSOS.setVisibility(View.VISIBLE);
            LinearLayoutAssign.setVisibility(View.GONE);
        } else if (status_order.equals(Order.STATUS_ORDER_ASSIGN)) {
            buttonStatus.setText(ctx.getString(R.string.order_status_assign));
            buttonNavi.setVisibility(View.GONE);
            buttonSOS.setVisibility(View.GONE);
            LinearLayoutAssign.setVisibility(View.VISIBLE);
        } else if (status_order.equals(Order.STATUS_ORDER_CAME)) {
            buttonStatus.setText(ctx.getString(R.string.order_status_took));
            buttonNavi.setVisibility(View.VISIBLE);
            buttonSOS.setVisibility(View.VISIBLE);
            LinearLayoutAssign.setVisibility(View.GONE);
        } else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
            buttonStatus.setText(ctx.getString(R.string.order_complete));
            buttonNavi.setVisibility(View.VISIBLE);
            buttonSOS.setVisibility(View.VISIBLE);
            LinearLayoutAssign.setVisibility(View.GONE);
        } else if (status_order.equals(Order.STATUS_ORDER_COMPLETE)) {
            buttonStatus.setEnabled(false);
            buttonNavi.setVisibility(View.VISIBLE);
            buttonSOS.setVisibility(View.VISIBLE);
            LinearLayoutAssign.setVisibility(View.GONE);
        }

    }
    private void showTextSpeed() {
        // Speed is rounded to whole km/h, for example 36.4 shows as 36.
        textSpeed.setText(String.format("%.0f %s", speed_kmh, ctx.getString(R.string.speed_kmh)));
    }
    private void showTextZoneName() {
        if (zone_name != null) {
            textZoneName.setText(zone_name);
        } else {
            textZoneName.setText("");
        }
    }
    /**
     * A fixed-price rate (calc_type 0) replaces the current rate's text.
     */
    private void showTextRate() {
        String text_rate = null;
        if (rateNow != null) {
            text_rate = rateNow.toString();

        }
        // проверяем флаг фиксированной цены
        if (order != null && order.rate != null && order.rate.calc_type == 0) {
            text_rate = ctx.getString(R.string.type_rate_fix);
        }

        if (text_rate == null) {
            textRate.setText("");
        } else {
            textRate.setText(text_rate);
        }
    }

    //-------------------------------------------------------------------------------

    private int buttonProstoiTimeLast = -1;
    private int buttonProstoiColorDef = 0;

    /**
     * Compares the waiting seconds with the last drawn value: if they changed and are positive
     * (waiting is running), the enabled background is used, otherwise the normal one. For example
     * 30 then 31 highlights, while 31 then 31 does not. The button is visible only outside the
     * accepted, assigned and came statuses and is enabled only for came or took.
     */
    private void showTextButtonProstoi() {

        int show_value = 0;

        // скрыть кнопку простоев на статусах принят, назначен и приехал
        if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)||status_order.equals(Order.STATUS_ORDER_ASSIGN)||status_order.equals(Order.STATUS_ORDER_CAME)) {
            buttonProstoi.setVisibility(View.GONE);
        } else {
            buttonProstoi.setVisibility(View.VISIBLE);
        }

        if (status_order.equals(Order.STATUS_ORDER_CAME)) {
            show_value = time_Prostoi;
        }
        if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
            show_value = time_ProstoiTook;
        }

        if (buttonProstoiTimeLast == -1) {
            buttonProstoiColorDef = buttonProstoi.getTextColors().getDefaultColor();
        } else {
            if (buttonProstoiTimeLast != show_value && show_value > 0) {
                buttonProstoi.setBackgroundColor(ctx.getResources().getColor(colorBackgroundEnabled));
            } else {
                buttonProstoi.setBackgroundColor(ctx.getResources().getColor(colorBackground));
            }
            buttonProstoi.setTextColor(ctx.getResources().getColor(colorText));
        }

        buttonProstoiTimeLast = show_value;
        String textProstoi = String.format("%s (%s)", ctx.getString(R.string.order2_prostoi), renrarex.getTimeString(show_value));
        buttonProstoi.setText(textProstoi);

        boolean enabledNow = false;
        if (status_order.equals(Order.STATUS_ORDER_TOOK)||status_order.equals(Order.STATUS_ORDER_CAME)) {
            enabledNow = true;
        }

        buttonProstoi.setEnabled(enabledNow);
    }

    /**
     * Asks the driver to confirm arrival; Yes runs doOrderCame, No closes the dialog. Nothing is
     * shown if the activity is finishing.
     */
    private void showConfirmFeed(String text_message) {
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.attention);
            builder.setMessage(text_message).setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    doOrderCame();

                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    dismissDialogs();

                                }
                            });
            alertPodacha = builder.create();
            alertPodacha.show();
        }
    }

    /**
     * The call request runs on a worker thread, and the toast appears at once without waiting for
     * the server's answer.
     */
    private void callOriginate() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                renrarex.OriginateCall(order.id);
            }
        });
        t.start();

        Toast.makeText(ctx, ctx.getText(R.string.request_accepted), Toast.LENGTH_LONG).show();
    }

    // LISTENERS
    //-------------------------------------------------------------------------------
    // Нажатие на кнопку действия
    //-------------------------------------------------------------------------------
    String name_item_call_client = "";
    /**
     * Builds the actions list on each click. Items are matched back by label text, so two items
     * with the same string would run the first matching branch.
     */
    View.OnClickListener buttonActionClick = new View.OnClickListener() {

        public void onClick(View v) {
            final ArrayList<String> itemlist = new ArrayList<String>();

            itemlist.add(ctx.getString(R.string.message_for_operator));
            itemlist.add(ctx.getString(R.string.taxometr_ask_fail));
            itemlist.add(ctx.getString(R.string.rate));
            itemlist.add(ctx.getString(R.string.yandex_map_setting));

            itemlist.add(ctx.getString(R.string.meeting_client_card)); // Пункт всегда присутствует в списке "действия"

            // Call items appear only for a non-empty phone other than "0" and only when their
            // settings are "1". A phone such as "a,b" is shown as number a with extension b.
            if (!order.client_phone.trim().equals("") && !order.client_phone.trim().equals("0")) {
                if (pref_db.getString("order_call_client", "0").equals("1")) {
                    String[] arrayPhones = order.client_phone.split(",");
                    if (arrayPhones.length>1) {
                        String phone_number = arrayPhones[0];
                        String extension_number = arrayPhones[1];

                        name_item_call_client = ctx.getString(R.string.order_call_client) + " " + phone_number + " " + ctx.getString(R.string.extension_number) + " " + extension_number;
                    } else {
                        name_item_call_client = ctx.getString(R.string.order_call_client) + " " + arrayPhones[0];
                    }
                    itemlist.add(name_item_call_client);
                }
                if (pref_db.getString("order_originate_call", "0").equals("1")) {
                    itemlist.add(ctx.getString(R.string.originate_call));
                }
            }

            itemlist.add(ctx.getString(R.string.add_options));

            // The list copy is final so the click handler can map the chosen index back to its
            // label.
            final String[] items = itemlist.toArray(new String[itemlist.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(R.string.actions) + " #" + order.id);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String name = itemlist.get(item);
                    if (name.equals(ctx.getString(R.string.message_for_operator))) {
                        ActivityMessage.startIntent(ctx, Integer.valueOf(order.operator), "", String.valueOf(order.id));
                    } else if (name.equals(ctx.getString(R.string.taxometr_ask_fail))) {
                        OrderFailClick();
                    } else if (name.equals(ctx.getString(R.string.rate))) {
                        Dialogs.showDialogRate2(ctx, rateStart, rateNow, cost_transfers, (order.rate.calc_type == 0), order.approx_cost);
                    } else if (name.equals(ctx.getString(R.string.yandex_map_setting))) {
                        if (mMap.getClass() == MapYandex.class) {
                            Dialogs.showDialogMapYandex(ctx, (MapYandex)mMap);
                        }
                        if (mMap.getClass() == MapOSM.class) {
                            Dialogs.showDialogMapOSM(ctx, (MapOSM)mMap);
                        }
                    } else if (name.equals(name_item_call_client)) {
                        order.callClient();
                    } else if (name.equals(ctx.getString(R.string.originate_call))) {
                        callOriginate();
                    } else if (name.equals(ctx.getString(R.string.meeting_client_card))) {
                        // The meeting card has three cases: no text and no link opens the plain
                        // card, text without a link opens the card with text, and any link opens
                        // it in the HTML screen without history.
                        if (order.meet_text.equals("")&&order.meet_link.equals("")) {
                            order.openCardForMeetingClient(false);
                        }
                        if (!order.meet_text.equals("")&& order.meet_link.equals("")) {
                            order.openCardForMeetingClient(true);
                        }
                        if (!order.meet_link.equals("")) {
                            Intent intent = new Intent();
                            intent.putExtra("url", order.meet_link);
                            intent.putExtra("title", getString(R.string.meeting_client_card));
                            intent.putExtra("meet_tab", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setClass(ctx, ActivityHtmlContainer.class);
                            startActivity(intent);
                        }
                    } else if (name.equals(ctx.getString(R.string.add_options))) {
                        order.addOptionIntent();
                    }
                    dialog.dismiss();
                }
            });
            alertAction = builder.create();
            alertAction.show();
        }
    };

    // Нажатие на кнопку статуса
    //-------------------------------------------------------------------------------
    View.OnClickListener buttonStatusClick = new View.OnClickListener() {

        public void onClick(View v) {

            // For external exchange orders, status changes are made in the other app, so the click
            // only shows a message.
            if (is_yandex) {
                Toast.makeText(ctx, "Необходимо выполнить действие в Яндекс.Таксометре", Toast.LENGTH_LONG).show();
                return;
            }

            // Assign is handled separately; the status changes later on a worker thread, so the
            // chain below does not react to it in this same click.
            if (status_order.equals(Order.STATUS_ORDER_ASSIGN)) {
                doAssignStatus();
            }

            //--------
            if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
                preCameStatus();
            } else if (status_order.equals(Order.STATUS_ORDER_CAME)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(
                        ctx.getString(R.string.are_you_sure))
                        .setTitle(ctx.getString(R.string.attention))
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        doOrderTook();

                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {

                                        dialog.cancel();

                                    }
                                });
                alertConfirm = builder.create();
                alertConfirm.show();

            } else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
                // Completion waits for the first timer broadcast, because the cost and counters
                // passed to the completion screen come from it.
                if (!was_first_sync_with_service) {
                    Toast.makeText(ctx, "Заказ загружается с сервера, пожалуйста подождите несколько секунд", Toast.LENGTH_LONG).show();
                } else {
                    // Открываем окно завершения заказа
                    startActivityOrder2Complete();
                }
            }

        }
    };

    // Нажатие на кнопку простоя
    //-------------------------------------------------------------------------------
    View.OnClickListener buttonProstoiClick = new View.OnClickListener() {
        // The button is disabled for one second after each press so a double tap cannot send two
        // waiting toggles.
        public void onClick(View v) {
            buttonProstoi.setEnabled(false);

            sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.Prostoi", new Bundle());

            // определяем и показываем тост о наступлении времени подачи или нет
            if (order != null && status_order.equals(Order.STATUS_ORDER_CAME)) {
                long date_filing = order.GetFilingDateInLong();
                if (date_filing > 0) {
                    Calendar calendar_filing = Calendar.getInstance();
                    calendar_filing.setTimeInMillis(date_filing);
                    Calendar calendar_current = Calendar.getInstance();
                    if (calendar_current.getTimeInMillis() < calendar_filing.getTimeInMillis()) {
                        showToast(ctx.getString(R.string.time_filing_not_yet_come));
                    }
                }
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(1000);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonProstoi.setEnabled(true);
                            }
                        });
                    }
                }
            });
            t.start();
        }
    };

    // Нажатие на кнопку SOS
    //-------------------------------------------------------------------------------
    View.OnClickListener buttonSOSClick = new View.OnClickListener() {
        public void onClick(View v) {
            sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.NoWidget", new Bundle());
            ActivitySendSOS.startIntent(ctx);
        }
    };


    View.OnClickListener textTaxometrClick = new View.OnClickListener() {
        public void onClick(View v) {
            openDialogTaxometrSwitch();
        }
    };
    //-------------------------------------------------------------------------------

    private boolean was_first_sync_with_service = false;
    /**
     * Timer and order-data updates are ignored while a failure is being sent. Location, new
     * options and operator messages are always handled.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle data = intent.getExtras();

            if (!get_in_procces_completing()) {

                if ("ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel".equals(action)) {
                    actiontReceivedTaskTimerTravel(data);
                }

                if ("ru.renrarex.renrarexTaxi.ServiceOrder2.Data".equals(action)) {
                    // обновить статус и данные заказа
                    actiontReceivedData(data);
                }
            }

            if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action)) {
                locationChanged(data);
            }

            if (action.equals("com.renrarexTaxi.newOrderOptions")) {
                order.option_for_order = data.getString("order_options");
                adapterInfo.addOrder(order);
            }
            // Operator messages open a dialog only if the fragment is not being removed.
            if (action.equals("ru.renrarex.renrarexTaxi.ActivityMessage")) {
                if (!isRemoving()) {
                    String user_name = data.getString("user_n");
                    int user_id = data.getInt("user_id");
                    String message = data.getString("message");
                    Dialogs.showMessageFromUserDialog(ctx, message, user_id, user_name);
                }
            }
        }

    };

    /**
     * Keeps the last location for navigation and the arrival check. Speed is multiplied by 3.6,
     * the factor from metres per second to km/h, so 10 shows as 36.
     */
    public void locationChanged(Bundle location) {
        current_location = location;
        speed_kmh = location.getFloat("speed") * 3.6F;
        if (mMap != null) {
            mMap.location(location.getDouble("lat"), location.getDouble("lon"), location.getFloat("speed"));
        }
    }

    private int time_to_address = 0;
    private float distance_to_address = 0;

    /**
     * Copies the service's timer snapshot into the fields. Cost fields default to their current
     * values, so keys missing from a broadcast keep the last known cost. Stage counters default to
     * 0 as Bundle does. The redraw is posted to the handler, and the first call marks the fragment
     * as synced for completion.
     */
    private void actiontReceivedTaskTimerTravel(Bundle data) {

        distance_Accepted = data.getFloat("distance_Accepted");
        distance_UClienta = data.getFloat("distance_UClienta");
        distance_ZabralClient = data.getFloat("distance_ZabralClient");

        time_Accepted = data.getInt("time_Accepted");
        time_UClienta = data.getInt("time_UClienta");
        time_ZabralClient = data.getInt("time_ZabralClient");

        time_Prostoi = data.getInt("time_Prostoi");
        time_ProstoiTook = data.getInt("time_ProstoiTook");
        zone_name = data.getString("zone_name");

        String json_rate_start = data.getString("json_rate_start");
        String json_rate_now = data.getString("json_rate_now");

        // Both rates are re-parsed from JSON on every tick, so the rate dialog always shows the
        // service's latest values.
        rateStart.init(ctx, json_rate_start);
        rateNow.init(ctx, json_rate_now);

        use_taxometr = data.getBoolean("use_taxometr", true);

        cost_feed = data.getFloat("cost_feed", cost_feed);
        cost_feed_mkad = data.getFloat("cost_feed_mkad", cost_feed_mkad);
        cost_feed_ex = data.getFloat("cost_feed_ex", cost_feed_ex);
        cost_waiting = data.getFloat("cost_waiting", cost_waiting);
        cost_waiting_took = data.getFloat("cost_waiting_took", cost_waiting_took);
        cost_minimal = data.getFloat("cost_minimal", cost_minimal);
        cost_options = data.getFloat("cost_options", cost_options);
        cost_taxometr = data.getFloat("cost_taxometr", cost_taxometr);
        cost_class = data.getFloat("cost_class", cost_class);
        cost_discount = data.getFloat("cost_discount", cost_discount);
        cost_transfers = data.getFloat("cost_transfers", cost_transfers);
        cost_total = data.getFloat("cost_total", cost_total);

        count_transfers = data.getInt("count_transfers", count_transfers);

        time_to_address = data.getInt("time_to_address");
        distance_to_address = data.getFloat("distance_to_address");
        details_by_zones = data.getString("details_by_zones");

        handler.post(new Runnable() {
            @Override
            public void run() {
                showDistanceTime();
                showTextButtonProstoi();
                showTextCost();
                showTextRate();
                showTextSpeed();
                showTextZoneName();
                showTextTaxometr();
            }
        });

        was_first_sync_with_service = true;
    }

    /**
     * Missing keys fall back to the current values, so a partial broadcast changes only what it
     * carries. A status is applied only when it is non-empty and differs. The order is re-parsed
     * only when either JSON string changed.
     */
    private void actiontReceivedData(Bundle data) {

        String new_status_order = status_order;
        String new_data_order = data_order;
        String new_data_order_rate = data_order_rate;

        if (data.containsKey("status_order"))
            new_status_order = data.getString("status_order");
        if (data.containsKey("data_order"))
            new_data_order = data.getString("data_order");
        if (data.containsKey("data_order_rate"))
            new_data_order_rate = data.getString("data_order_rate");
        if (data.containsKey("id_reason_fail")) {
            data.getInt("id_reason_fail");
        }

        if (!(new_status_order.equals("") || new_status_order.equals(status_order))) {

            status_order = new_status_order;

            // if status_order = came then ignore order.orig
            if (new_status_order.equals(Order.STATUS_ORDER_CAME)) {
                order.route.setIngnoreOrderToShow(true);
                adapterInfo.addOrder(order);
                listInfo.setAdapter(adapterInfo);
                tabMapChanged = false;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            });
        }

        if (!new_data_order.equals(data_order) || !new_data_order_rate.equals(data_order_rate)) {

            data_order = new_data_order;
            data_order_rate = new_data_order_rate;
            order.init(ctx, data_order, data_order_rate);

            // if status_order = came then ignore order.orig
            if (status_order.equals(Order.STATUS_ORDER_CAME) || status_order.equals(Order.STATUS_ORDER_TOOK)) {
                order.route.setIngnoreOrderToShow(true);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            });
        }

    }

    /**
     * Only the assign status plays the announcement, once per view creation.
     */
    private void vocalizeContent() {
        // назначен
        if (status_order.equals(Order.STATUS_ORDER_ASSIGN)) {
            MediaRenrarex.getInstance(ctx).playRawInOrder(R.raw.order_assigned);
        }
    }

    /**
     * All service commands are plain broadcasts with the given extras; no permission is required
     * of the receiver.
     */
    private void sendActionToService(String action, Bundle data) {
        Intent intent = new Intent(action);
        intent.putExtras(data);
        ctx.sendBroadcast(intent);
    }

    private void sendChangeStatusToService() {
        Bundle data = new Bundle();
        data.putString("status_order", status_order);
        sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.ChangeStatus", data);
    }

    private void sendRequestDataToService() {
        Bundle data = new Bundle();
        sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.RequestData", data);
    }

    /**
     * Tells the service to drop its widget, then hands the completion screen a snapshot of the
     * order JSON, counters, every cost part and both rate JSON strings.
     */
    private void startActivityOrder2Complete() {
        sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.NoWidget", new Bundle());

        Bundle data = new Bundle();
        data.putString("data_order", data_order);
        data.putString("data_order_rate", data_order_rate);
        data.putString("order_allow_options", order.option_for_order);
        data.putString("details_by_zones", details_by_zones);
        data.putFloat("distance_Accepted", distance_Accepted);
        data.putFloat("distance_UClienta", distance_UClienta);
        data.putFloat("distance_ZabralClient", distance_ZabralClient);
        data.putInt("time_Accepted", time_Accepted);
        data.putInt("time_UClienta", time_UClienta);
        data.putInt("time_ZabralClient", time_ZabralClient);
        data.putInt("time_Prostoi", time_Prostoi);
        data.putInt("time_ProstoiTook", time_ProstoiTook);
        data.putFloat("cost_feed", cost_feed);
        data.putFloat("cost_feed_mkad", cost_feed_mkad);
        data.putFloat("cost_feed_ex", cost_feed_ex);
        data.putFloat("cost_waiting", cost_waiting);
        data.putFloat("cost_waiting_took", cost_waiting_took);
        data.putFloat("cost_minimal", cost_minimal);
        data.putFloat("cost_options", cost_options);
        data.putFloat("cost_taxometr", cost_taxometr);
        data.putFloat("cost_class", cost_class);
        data.putFloat("cost_discount", cost_discount);
        data.putFloat("cost_transfers", cost_transfers);
        data.putFloat("cost_total", cost_total);

        data.putString("json_rate_start", rateStart.json_string_rate);
        data.putString("json_rate_now", rateNow.json_string_rate);
        ActivityOrder2Completed.startIntent(ctx, data);
    }

    /**
     * Posted to the handler so worker threads can use it; skipped when the fragment is not
     * attached.
     */
    private void showToast(final String text) {
        if (isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ctx != null) {
                        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * An exchange order with no GPS fix asks for confirmation. Otherwise, with a fix and GPS
     * enabled, the distance to the first route point decides: under 500 m marks arrival at once.
     * Farther away it asks, showing whole metres below 999 m, else whole kilometres by integer
     * division (for example 1700 m shows 1 km). Without a fix or with GPS off, or if the point
     * cannot be parsed, arrival is sent without asking.
     */
    private void preCameStatus() {
        if (current_location == null&&order.type_exchange.equals("yandex")) {
            String s = ctx.getString(R.string.attention_gps_off) + " " + ctx.getString(R.string.are_you_sure);
            showConfirmFeed(s);
        } else {
            try {
                Double lat = Double.valueOf(order.route.route_array.getJSONObject(0).getString("lat"));
                Double lon = Double.valueOf(order.route.route_array.getJSONObject(0).getString("lon"));
                if (current_location != null && !enable_gps.equals("0") && lat != null && lon != null) {
                    Double lat2 = current_location.getDouble("lat");
                    Double lon2 = current_location.getDouble("lon");

                    Location locationA = new Location("point A");
                    locationA.setLatitude(lat);
                    locationA.setLongitude(lon);

                    Location locationB = new Location("point B");
                    locationB.setLatitude(lat2);
                    locationB.setLongitude(lon2);

                    float distance = locationA.distanceTo(locationB);
                    if (distance < 500) {
                        doOrderCame();
                    } else {
                        String d2 = String.valueOf((int) distance / 1000) + " " + ctx.getString(R.string.km) + " ";
                        if (distance < 999) {
                            d2 = String.valueOf((int) distance) + " " + ctx.getString(R.string.metre) + " ";
                        }
                        String s = ctx.getString(R.string.attention_booking) + d2 + " " + ctx.getString(R.string.are_you_sure);
                        showConfirmFeed(s);
                    }
                } else {
                    doOrderCame();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                doOrderCame();
            } catch (JSONException e) {
                e.printStackTrace();
                doOrderCame();
            }
        }
    }

    //-------------------------------------------------------------------------------
    // Запуск процедуры принятия заказа на смартфон от оператора
    //-------------------------------------------------------------------------------
    private void doAssignStatus() {
        // The status button stays disabled and a progress dialog shows until the request finishes
        // or the chooser is cancelled.
        setButtonStatusEnabled(false);

        Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.wait));
        // A scheduled order (non-empty filing date other than "0") is accepted with 0 minutes.
        // Otherwise the driver picks an arrival time from the list, and an entry that does not
        // parse as a number also gives 0.
        if (order.date_filing != null && !TextUtils.isEmpty(order.date_filing) && !order.date_filing.equals("0")) {
            sendAssignStatusAndDismissDialog(0);
        } else {
            final String[] items = renrarex.getOrderAcceptTime();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(getString(R.string.how_many));
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Dialogs.dismissProgressDialog(ctx);
                    setButtonStatusEnabled(true);
                }
            });
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    int min = 0;
                    try {
                        min = Integer.parseInt(items[item]);
                    } catch (Exception ignored) {
                    }
                    final int fMinutes = min;
                    sendAssignStatusAndDismissDialog(fMinutes);
                }
            });
            AlertDialog alertHowMany = builder.create();
            alertHowMany.setCanceledOnTouchOutside(false);
            alertHowMany.show();
        }
    }

    /**
     * Runs the accept request on a worker thread. On success it records the status in Travel,
     * updates the field, notifies the service and refreshes the info list on the UI thread; on
     * failure it shows a connection error.
     */
    private void sendAssignStatusAndDismissDialog(final int minutes) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (renrarex.SetStatusOrder(Integer.toString(order.id), Order.STATUS_ORDER_ACCEPTED, null, minutes)) {

                    // записываем в Travel новый статус
                    updateStatusInSavedState(Order.STATUS_ORDER_ACCEPTED);

                    status_order = Order.STATUS_ORDER_ACCEPTED;
                    sendChangeStatusToService();

                    if ((getActivity() == null)) { return; }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapterInfo.addOrder(order);
                            listInfo.setAdapter(adapterInfo);
                            tabMapChanged = false;
                        }
                    });

                } else {
                    showToast(ctx.getString(R.string.error_connection));
                }

                Dialogs.dismissProgressDialog(ctx);
                setButtonStatusEnabled(true);

            }
        });
        t.start();
    }

    /**
     * Synchronized so status writes to Travel from separate worker threads do not run at the same
     * time.
     */
    private synchronized void updateStatusInSavedState(String newStatus) {
        Travel.saveLastStatus(ctx, newStatus, order.id);
    }

    /**
     * Same pattern as accept. On success the route is also switched to its post-arrival mode
     * before the list is rebuilt.
     */
    private void doOrderCame() {
        setButtonStatusEnabled(false);

        Dialogs.showProgressDialog(ctx, ctx.getString(R.string.status_order_came), ctx.getString(R.string.wait));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (renrarex.SetStatusOrder(Integer.toString(order.id), Order.STATUS_ORDER_CAME, null)) {

                    // записываем в Travel новый статус
                    updateStatusInSavedState(Order.STATUS_ORDER_CAME);

                    status_order = Order.STATUS_ORDER_CAME;

                    // send to service for change status
                    sendChangeStatusToService();

                    // if status_order = came then ignore order.orig
                    order.route.setIngnoreOrderToShow(true);

                    if ((getActivity() == null)) { return; }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapterInfo.addOrder(order);
                            listInfo.setAdapter(adapterInfo);
                            tabMapChanged = false;
                        }
                    });

                } else {
                    showToast(ctx.getString(R.string.error_connection));
                }

                Dialogs.dismissProgressDialog(ctx);
                setButtonStatusEnabled(true);

            }
        });
        t.start();
    }

    /**
     * After a successful pickup the taxa tab is selected: index 1 with three tabs, 0 with two.
     */
    private void doOrderTook() {
        setButtonStatusEnabled(false);

        Dialogs.showProgressDialog(ctx, ctx.getString(R.string.status_order_took), ctx.getString(R.string.wait));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (renrarex.SetStatusOrder(Integer.toString(order.id), Order.STATUS_ORDER_TOOK, null)) {

                    // записываем в Travel новый статус
                    updateStatusInSavedState(Order.STATUS_ORDER_TOOK);

                    status_order = Order.STATUS_ORDER_TOOK;

                    // send to service for change status
                    sendChangeStatusToService();

                    if ((getActivity() == null)) { return; }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sectionInfo == null) {
                                mTabHost.setCurrentTab(1);
                            } else {
                                mTabHost.setCurrentTab(0);
                            }
                        }
                    });

                } else {
                    showToast(ctx.getString(R.string.error_connection));
                }

                Dialogs.dismissProgressDialog(ctx);
                setButtonStatusEnabled(true);

            }
        });
        t.start();
    }
    /**
     * The processing flag is set before the request so service updates are ignored while it runs.
     * A null reply is a connection error. "1" clears Travel data and finishes the activity. "-11"
     * shows its own message, and any other reply is a connection error.
     */
    private void doOrderFail(final int index) {
        setButtonStatusEnabled(false);

        Dialogs.showProgressDialog(ctx, ctx.getString(R.string.do_fail), ctx.getString(R.string.wait));

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                set_in_procces_completing(true);
                String status_fail = renrarex.SetStatusFail(String.valueOf(order.id), Order.STATUS_ORDER_FAIL, String.valueOf(order.fails.GetIdByIndex(index)));
                if (status_fail == null) {
                    set_in_procces_completing(false);
                    showToast(ctx.getString(R.string.error_connection));

                    Dialogs.dismissProgressDialog(ctx);
                    setButtonStatusEnabled(true);

                } else {

                    if (status_fail.equals("1")) {
                        Travel.resetTravelData(ctx);
                        if ((getActivity() == null)) { return; }
                        getActivity().finish();
                    } else {
                        if (status_fail.equals("-11")) {
                            showToast(ctx.getString(R.string.order_fail_send));
                            set_in_procces_completing(false);
                        } else {
                            set_in_procces_completing(false);
                            showToast(ctx.getString(R.string.error_connection));
                        }
                    }

                    Dialogs.dismissProgressDialog(ctx);
                    setButtonStatusEnabled(true);

                }
            }
        });
        t.start();

        // The cancel event is reported right after the thread starts, before the server's reply is
        // known.
        yaOrderCancel();
    }

    /**
     * Posted to the handler so worker threads can call it; the label is also refreshed from
     * status_order each time.
     */
    private void setButtonStatusEnabled(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showTextButtonStatus();
                buttonStatus.setEnabled(enabled);
            }
        });
    }

    /**
     * Lists the order's failure reasons; the chosen index is passed to doOrderFail, which looks up
     * the reason id by that index.
     */
    private void OrderFailClick() {
        // показ диалога фейлов
        if (getActivity()!=null&&!getActivity().isFinishing()) {
            final String[] items = order.fails.getStringArray();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(R.string.reason_fails));
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    doOrderFail(item);
                }
            });
            alertFail = builder.create();
            alertFail.setCanceledOnTouchOutside(false);
            alertFail.show();
        }
    }

    /**
     * Zero transfers or a zero transfer_tax_start in the rate only show an explanation. Otherwise
     * the driver confirms, and the service is asked to toggle the taximeter, with the question
     * worded by the current state.
     */
    private void openDialogTaxometrSwitch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.but_taxometr));
        if (count_transfers == 0) {
            String s_text = ctx.getString(R.string.deny_turn_taxometr_transfer0 );
            builder.setMessage(s_text);
            builder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else if (order.rate.transfer_tax_start == 0) {
            builder.setMessage(ctx.getString(R.string.msg_taximeter_enable_denied));
            builder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            if (use_taxometr) {
                builder.setMessage(ctx.getString(R.string.asc_taxometr_turn_off));
            } else {
                builder.setMessage(ctx.getString(R.string.asc_taxometr_turn_on));
            }
            builder.setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.UseTaxometr", new Bundle());
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                }
            });
        }

        alertTaxometr = builder.create();
        alertTaxometr.show();

    }

    // SAVE INSTANCE STATE
    //-------------------------------------------------------------------------------
    private void dismissDialogs() {
        Dialogs.dismissProgressDialog(ctx);
        Dialogs.dismissAlertDialog(ctx);
        Dialogs.dismissDialogRate(ctx);
        Dialogs.dismissAddressNavi(ctx);
        Dialogs.dismissDialogMapYandex(ctx);
        Dialogs.dismissDialogMapOSM(ctx);
        dismissDialogTaxometr();
        if (alertAction != null) {
            alertAction.dismiss();
        }
        if (alertFail != null) {
            alertFail.dismiss();
        }
        if (alertPodacha != null) {
            alertPodacha.dismiss();
        }
        if (alertConfirm != null) {
            alertConfirm.dismiss();
        }
    }

    /**
     * A saved bundle reloads the order locally; with none, the service is asked to resend it.
     * Either way the status button is re-enabled.
     */
    private void restoreInstanceState(Bundle data) {
        if (data != null) {
            getDataOrder(data);
            adapterInfo.addOrder(order);
            listInfo.setAdapter(adapterInfo);
            tabMapChanged = false;
        } else {
            sendRequestDataToService();
        }

        setButtonStatusEnabled(true);
    }

    /**
     * Uses the same keys getDataOrder reads, plus the tab name, so this bundle can be fed straight
     * back in.
     */
    private Bundle saveInstanceState() {
        Bundle data = new Bundle();
        data.putString("status_order", status_order);
        data.putString("data_order", data_order);
        data.putString("data_order_rate", data_order_rate);
        data.putString(KEY_TAB_NAME, tabName);

        return data;
    }

    /**
     * Dismisses only while the activity is not finishing, and any exception from dismissing is
     * printed and dropped.
     */
    public void dismissDialogTaxometr() {
        if (alertTaxometr!=null) {
            try {
                if (!((Activity) ctx).isFinishing()) {
                    alertTaxometr.dismiss();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the map-tab visit to YandexMetrica as a nested JSON event.
     */
    private void yaMapTab() {
        try {
            YandexMetrica.reportEvent("ЗАКАЗ", new JSONObject()
                    .put("ПЕРЕХОД", new JSONObject()
                            .put("КАРТА",""))
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a cancel event tagged with the "code" preference, or "?" when it is missing.
     */
    private void yaOrderCancel() {
        if (ctx != null) {
            SharedPreferences pref1;
            pref1 = PreferenceManager.getDefaultSharedPreferences(ctx);
            String code = pref1.getString("code", "?");

            try {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject().put("служба", code));
                YandexMetrica.reportEvent("ЗАКАЗ", new JSONObject()
                        .put("ДЕЙСТВИЕ", new JSONObject()
                                .put("ОТМЕНА", new JSONObject()
                                    .put("УСПЕХ",arr)))
                        .toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
