/*
 * Lists saved rates from the rates table and handles the actions on them. initContent binds a
 * CursorAdapter over fetchAll, and each row shows the rate name plus a summary parsed from its
 * data column. Tapping a row offers start, view and delete, and each choice first moves the shared
 * cursor to the tapped position. Add and view open ActivityRate with row id 0 or the row's _id. A
 * receiver registered in onCreate closes this screen when ActivityRate starts the taximeter, and
 * onResume requeries so rates saved there appear in the list.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterRates;

import Models.OrderRate;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityRates extends ActivityBase {
    private static final String LOG_TAG = "ActivityRates";
    /**
     * Shared with ActivityRate, which broadcasts it before starting the taximeter.
     */
    public static final String ACTION_FINISH_MYSELF =
            "ru.renrarex.renrarexTaxi.ActivityRates.FinishMySelf";

    private Context context;
    private ListView listRates;
    private Button buttonAdd;
    private AlertDialog alertDialog;
    private DbAdapterRates tableRates;
    /**
     * One cursor serves the list adapter and the dialog handlers; getRateRowId reads whatever row
     * it is currently on.
     */
    private Cursor cursorRates;

    private ApiRenrarex renrarex = new ApiRenrarex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        renrarex.init(this);

        initContent();

        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH_MYSELF));
    }

    private void initContent() {
        setContentView(R.layout.activity_rates);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Closes the previous cursor in case initContent runs again, so cursors don't pile up.
        if (cursorRates != null) cursorRates.close();

        tableRates = DbAdapterRates.getInstance(context);

        cursorRates = tableRates.fetchAll();

        listRates = (ListView) findViewById(R.id.listRates);
        listRates.setEmptyView(findViewById(R.id.LinearLayoutListEmpty));
        listRates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDialogRateItemClick(i);
            }
        });

        // список рейтов
        listRates.setAdapter(new CursorAdapter(context, cursorRates) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View view = LayoutInflater.from(context).inflate(R.layout.adapter_rates_item, parent, false);
                if (view != null) bindView(view, context, cursor);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String s_name;
                TextView text;
                text = (TextView) view.findViewById(R.id.textName);
                s_name = cursor.getString(cursor.getColumnIndex("name"));
                text.setText(s_name);
                text = (TextView) view.findViewById(R.id.textType);
                String data = cursor.getString(cursor.getColumnIndex("data"));
                // The second line of each row is the summary of the rate deserialized from its
                // data column.
                OrderRate rate = new OrderRate(context, data);
                text.setText(rate.toString());
            }
        });
        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row id 0 tells ActivityRate to create a new rate.
                startActivityRate(0);
            }
        });
    }

    // ---------------------------------------------- диалог по клику на item --------------------------------------------------
    public void showDialogRateItemClick(final int rate_position) {
        final String[] items = {getString(R.string.rates_item_go), getString(R.string.rates_item_view), getString(R.string.rates_item_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.rates_item));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: //Запустить
                        // Every action moves the cursor to the tapped position first; if that
                        // position no longer exists, the action is skipped.
                        if (cursorRates.moveToPosition(rate_position)) {
                            String data_rate = cursorRates.getString(cursorRates.getColumnIndex("data"));
                            // Starts the taximeter directly with the stored rate data and closes
                            // the list.
                            ActivityTaxometrBort.startIntent(context, data_rate, "", "0");
                            finish();
                        }
                        break;
                    case 1: // Просмотр
                        if (cursorRates.moveToPosition(rate_position)) {
                            startActivityRate(getRateRowId());
                        }
                        break;
                    case 2: // Удаление
                        if (cursorRates.moveToPosition(rate_position)) {
                            showDialogRatDelete();
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);//отключение при каснии вне диалога
        alertDialog.show();
    }

    public void showDialogRatDelete() {
        // id запоминается сразу: курсор может сместиться, пока открыт диалог
        final int row_id = getRateRowId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.rates_item_delete_ask));
        builder.setPositiveButton(context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list is refreshed only when the delete reports success.
                if (tableRates.deleteRate(row_id)) cursorRates.requery();
            }
        });
        builder.setNegativeButton(context.getString(R.string.label_cancel), null);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Reads _id at the cursor's current position, so callers must call moveToPosition first.
     */
    private int getRateRowId() {
        return cursorRates.getInt(cursorRates.getColumnIndex("_id"));
    }

    private void startActivityRate(int rowId) {
        Intent intent = new Intent(this, ActivityRate.class);
        intent.putExtra(ActivityRate.EXTRA_RATE_ROWID, rowId);
        // REORDER_TO_FRONT brings an already running ActivityRate forward instead of stacking a
        // second editor.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Closes any open dialog from this screen, including the shared rate dialog in Dialogs, so
     * none outlives a pause or destroy.
     */
    private void dissmisDialogs() {
        Dialogs.dismissDialogRate(context);
        if (alertDialog != null) alertDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finishes only on the expected action, even though the filter already limits the
            // intents it receives.
            if (ACTION_FINISH_MYSELF.equals(action)) finish();
        }
    };

    @Override
    protected void onPause() {
        dissmisDialogs();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Requery picks up rates added or changed in ActivityRate while this screen was in the
        // background.
        cursorRates.requery();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (cursorRates != null) cursorRates.close();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(broadcastReceiver);
        dissmisDialogs();
        super.onDestroy();
    }
}
