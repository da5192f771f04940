/*
 * Lists orders stored in the local order database and keeps the list in step with filter and sync
 * broadcasts. onCreate wires the views, hides the filter button and the sync spinner, then calls
 * setFilter. setFilter closes the old cursor, runs the query with fixed criteria and binds a fresh
 * adapter. One receiver, registered for three actions, shows the spinner while a sync runs and
 * reloads the list on a filter update or when a sync ends. The filter dialog and the clear menu
 * item both reload through setFilter; onPause and finish close open dialogs, and onDestroy
 * unregisters the receiver and closes the cursor.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterOrderHistory;

import Db.DbAdapterOrder;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderHistory extends ActivityBase {

    /**
     * Action strings handled by broadcastReceiver: one reloads the list, the other two bracket a
     * sync.
     */
    public final static String ACTION_FILTER_UPDATE = "ru.renrarex.renrarexTaxi.ActivityOrderHistory.FilterUpdate";
    public final static String ACTION_SYNC_START = "ru.renrarex.renrarexTaxi.ActivityOrderHistory.SyncStart";
    public final static String ACTION_SYNC_END = "ru.renrarex.renrarexTaxi.ActivityOrderHistory.SyncEnd";
    private ApiRenrarex renrarex;
    private DbAdapterOrder dbHelper;
    private Cursor cursorOrders;
    private AdapterOrderHistory adapterOrders;
    private Context ctx;
    private ImageButton buttonFilter;
    private TextView textFilterType,textCount;
    private AlertDialog alertDialog;
    private ProgressBar progressSync;
    /**
     * Index of the radio button picked in the filter dialog, 0 to 3; a sync end resets it to 0.
     */
    private int filterType = 0;
    private ListView lv;

    @Override protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;
        renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        // Shown and dismissed within this same onCreate, around the database and view setup.
        Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.wait));
        dbHelper = DbAdapterOrder.getInstance(this);

        buttonFilter = (ImageButton) findViewById(R.id.buttonFilter);
        buttonFilter.setOnClickListener(buttonFilterClick);
        // Hidden at start; only the sync-end broadcast makes the filter button visible.
        buttonFilter.setVisibility(View.GONE);

        progressSync = (ProgressBar) findViewById(R.id.progressSync);
        progressSync.setVisibility(View.GONE);

        textFilterType = (TextView) findViewById(R.id.textFilterType);
        textCount = (TextView) findViewById(R.id.textCount);

        Dialogs.dismissProgressDialog(ctx);
        setFilter();

        // The same receiver is registered once per action. The single unregisterReceiver in
        // onDestroy removes all three registrations.
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FILTER_UPDATE));
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_SYNC_START));
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_SYNC_END));

     	yaTransition(savedInstanceState);
    }

    private void setFilter() {
        // The previous cursor is closed before it is replaced, so repeated refreshes do not leave
        // cursors open; the adapter is rebuilt over the new cursor below.
        if (cursorOrders != null) cursorOrders.close();

        // Runs on the shared helper before every query, so each refresh uses the same arguments.
        dbHelper.setServiceAndDriver("", "0");
        boolean service_bonus = false;
        boolean result_true = false;
        boolean status_is_plus = true;
        cursorOrders = dbHelper.fetchFilter(service_bonus,
                                            result_true,
                                            status_is_plus,
                                            null,
                                            null);

        textFilterType.setText(R.string.order_completed_taxometer);
        // Example: a query that returns 7 rows shows the count label followed by " 7".
        textCount.setText(getString(R.string.count)+" "+Integer.toString(cursorOrders.getCount()));

        adapterOrders = new AdapterOrderHistory(ctx, cursorOrders);
        lv = (ListView) findViewById(R.id.listViewListOrderHistory);
        // When the cursor has zero rows, the list shows this empty-text view instead.
        lv.setEmptyView(findViewById(R.id.textListEmpty));
        lv.setAdapter(adapterOrders);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the cursor is closed, so no broadcast can start a setFilter on a
        // closed cursor during teardown.
        unregisterReceiver(broadcastReceiver);

        if (cursorOrders != null) cursorOrders.close();
        super.onDestroy();
    }

    //Закрытие активности
    @Override
    public void finish()
    {
        closeDialog();
        super.finish();
    }

    /**
     * Closes the progress, alert and rate dialogs from Dialogs plus this screen's own dialog.
     * Unlike closeDialog, it does not touch the adapter's dialog.
     */
    private void dismissDialogs() {
        Dialogs.dismissProgressDialog(ctx);
        Dialogs.dismissAlertDialog(ctx);
        Dialogs.dismissDialogRate(ctx);
        if (alertDialog != null) alertDialog.dismiss();
    }

    @Override
    protected void onPause() {
        closeDialog();
        super.onPause();
    }

    /**
     * Shared by onPause and finish. The null checks cover the case where the filter dialog or the
     * adapter has not been created yet.
     */
    private void closeDialog()
    {
        if (alertDialog != null) alertDialog.dismiss();
        if (adapterOrders != null) adapterOrders.dismissDialog();
        Dialogs.dismissDialogRate(ctx);
        Dialogs.dismissProgressDialog(ctx);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // The checks are independent ifs, but a broadcast carries one action, so only one
            // branch runs.
            if (ACTION_FILTER_UPDATE.equals(action)) {
                setFilter();
            }

            if (ACTION_SYNC_START.equals(action)) {
                buttonFilter.setVisibility(View.GONE);
                progressSync.setVisibility(View.VISIBLE);
            }

            // End of sync: shows the filter button, hides the spinner, resets the filter choice to
            // 0 and requeries so newly synced rows appear.
            if (ACTION_SYNC_END.equals(action)) {
                buttonFilter.setVisibility(View.VISIBLE);
                progressSync.setVisibility(View.GONE);
                filterType = 0;
                setFilter();
            }
        }
    };

    private View.OnClickListener buttonFilterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled until onShow re-enables it, so a double tap cannot build a second dialog.
            buttonFilter.setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            LayoutInflater inflater = LayoutInflater.from(ctx);
            View layout = inflater.inflate(R.layout.frame_order_history_filter, null);

            final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroupType);

            //Выборка 1
            RadioButton radioType0 = (RadioButton) layout.findViewById(R.id.radioType0);
            // Each radio is checked only when filterType matches it, so the dialog opens on the
            // current choice.
            radioType0.setChecked(filterType == 0);

            RadioButton radioType1 = (RadioButton) layout.findViewById(R.id.radioType1);
            radioType1.setChecked(filterType == 1);

            RadioButton radioType2 = (RadioButton) layout.findViewById(R.id.radioType2);
            radioType2.setChecked(filterType == 2);

            RadioButton radioType3 = (RadioButton) layout.findViewById(R.id.radioType3);
            radioType3.setChecked(filterType == 3);

            layout.setPadding(5, 0, 5, 0);
            builder.setView(layout);

            /* OK */
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Читаем переменные
                    int checked_type = radioGroup.getCheckedRadioButtonId();
                    if (checked_type >= 0) {
                        switch (checked_type) {
                            case R.id.radioType0 : filterType = 0; break;
                            case R.id.radioType1 : filterType = 1; break;
                            case R.id.radioType2 : filterType = 2; break;
                            case R.id.radioType3 : filterType = 3; break;
                            default: filterType = 0; break;
                        }
                    }

                    // Reloads whether or not the choice changed.
                    setFilter();
                    dialog.dismiss();
                }
            });

            /* Cancel */
            builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            /* Отмена диалога */
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            // Kept in the field so closeDialog can dismiss it on pause or finish.
            alertDialog = builder.create();
            // A tap outside the dialog does not close it; only OK, Cancel or Back does.
            alertDialog.setCanceledOnTouchOutside(false);

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    buttonFilter.setEnabled(true);
                }
            });

            alertDialog.show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_order_complete_clean:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.qu_clean))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes all rows through the helper, and the requery then shows
                                // the empty view with a count of 0.
                                dbHelper.deleteALL();
                                setFilter();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Stored in the same field as the filter dialog, so closeDialog also dismisses
                // this confirmation.
                alertDialog = builder.create();
                alertDialog.show();
                retValue = false;
                break;

            default:
                retValue = false;
        }

        return retValue;
    }
    
    /**
     * Отправка информации о переходе в МОИ ЗАКАЗЫ (ОФФЛАЙН)
     * @param savedInstanceState
     */    
    private void yaTransition(Bundle savedInstanceState) {
    	// Reported only on a fresh start; recreation, for example after rotation, passes a
    	// non-null bundle and sends no event.
    	if (savedInstanceState == null) {
            try {
                YandexMetrica.reportEvent("ПЕРЕХОД", new JSONObject().put("МОИ ЗАКАЗЫ (ОФФЛАЙН)", "").toString());        
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
}
