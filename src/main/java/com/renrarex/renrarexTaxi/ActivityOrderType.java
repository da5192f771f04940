/*
 * Loads the driver's robot tariff settings from the server, grouped by order type, and lets the
 * driver edit them and send them back. onCreate shows a progress dialog, sets the name-crop width
 * from the screen's smaller side in dp, and then starts a worker thread that runs getTarifs.
 * getTarifs passes a normal response to initJson, which fills typeOrders through parsedTypeOrders.
 * A posted UI runnable then gives that list to the adapter. The save menu item takes the adapter's
 * edited data and, if it is not empty, sends it through updateTarifs on another worker thread.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterOrderType;

import Models.TypeOfOrder;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * активити с разными типами заказов
 */
public class ActivityOrderType extends ActivityBase {
    public boolean densitySmall = false;
    /**
     * Number of characters kept from a tariff name before "..." is added: 10 below 360 dp, 12
     * below 550 dp, and 0 (no cropping) otherwise.
     */
    private int CROP_DENSITY = 0;

    private Context ctx;
    private ApiRenrarex renrarex;

    private ListView            listView;
    private ArrayList<TypeOfOrder> typeOrders;
    private AdapterOrderType    typeOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_robot_type_order);
        ctx = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        listView    = (ListView)findViewById(R.id.lvOrders);
        typeOrders  = new ArrayList<TypeOfOrder>();
        // Created with a null list; the loaded list is assigned to listOrdersType just before
        // setAdapter in the UI runnable.
        typeOrderAdapter = new AdapterOrderType(ctx, null);

        Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.wait));

        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                getTarifs();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Holds the list built by initJson, or the empty list from onCreate if the
                        // server returned an error code or the JSON failed to parse, in which case
                        // the list shows nothing.
                        typeOrderAdapter.listOrdersType = typeOrders;
                        listView.setAdapter(typeOrderAdapter);
                    }
                });
            }
        });

        float scaleFactor      = this.getResources().getDisplayMetrics().density;
        // Pixels divided by density give dp: a 720-pixel side at density 2.0 is 360 dp.
        float dpWidth          = (float)this.getResources().getDisplayMetrics().widthPixels / scaleFactor;
        float dpHeight         = (float)this.getResources().getDisplayMetrics().heightPixels / scaleFactor;

        // crop tariff names on small screens, by the smaller side in dp
            float dpWH = (dpWidth < dpHeight)?dpWidth : dpHeight;
            // Example: a 320 x 640 dp screen gives dpWH 320, so CROP_DENSITY 10; 480 x 800 gives
            // 12; 600 x 1024 leaves 0.
            if(dpWH < 360.f) {
                CROP_DENSITY = 10;
            } else if(dpWH < 550.f) {
                CROP_DENSITY = 12;
            }
        // CROP_DENSITY is set before the thread starts, so parsing on the worker thread reads the
        // final crop width.
        loader.start();
    }

    /**
     * Writes nothing to the bundle, and super is not called.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * load robot tarifs from the server
     */
    private void getTarifs() {
        String response = null;
        // Runs on the loader thread. Error codes come back as the strings "-13", "-8" and "-4";
        // each branch ends by dismissing the progress dialog.
        response = renrarex.getTarifsForRobot();
        if (response == null) {
            Dialogs.dismissProgressDialog(ctx);
        } else if (response.equals(String.valueOf(-13))) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Showing a dialog on an activity that is finishing would fail with a window
                    // error, so the check comes first.
                    if(!((Activity)ctx).isFinishing()){
                        Dialogs.showOldVersion(ctx);  //show a dialog of old version
                    }
                }
            });
            Dialogs.dismissProgressDialog(ctx);

        } else if (response.equals(String.valueOf(-8))) {
            Dialogs.dismissProgressDialog(ctx);

        } else if (response.equals(String.valueOf(-4))) {
            Dialogs.dismissProgressDialog(ctx);


        } else {   //parse tarifs
            // Parsing happens before the dismissal, so the dialog stays up until typeOrders is
            // filled.
            initJson(response);
            Dialogs.dismissProgressDialog(ctx);
        }
    }

    @Override
    protected void onPause() {
        Dialogs.dismissProgressDialog(ctx);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Dialogs.dismissProgressDialog(ctx);
        super.onDestroy();
    }

    //////////////////////////////////////////////////
    /////////         мeню             ////////////////
    //////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // Home behaves like Back, save starts the upload, and any other item returns false so
            // default handling gets it.
            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            case R.id.menu_save:
                save();
                result=true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * save info about orders
     */
    private void save() {
        Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.safekeeping));

        // A null or empty result shows a toast and closes the screen without calling the server.
        final JSONArray jsonUpdateTypeOrders = typeOrderAdapter.update();

        //update tarifs only if not null
        if(jsonUpdateTypeOrders == null || jsonUpdateTypeOrders.length()<1)
        {
            Toast.makeText(ctx, R.string.error_empty_tariff_save, Toast.LENGTH_LONG).show();
            Dialogs.dismissProgressDialog(ctx);
            finish();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTarifs(jsonUpdateTypeOrders);
                }
            }).start();
        }
    }

    /**
     * send updated tarifs to the server and close activity
     */
    private void updateTarifs(JSONArray updatedJson) {
        boolean result;
        // Runs on a worker thread. The activity closes only once the server accepted the update;
        // otherwise it stays open with the driver's choice and shows the error.
        result = renrarex.setTarifsForRobot(updatedJson.toString());
        // The dialog is dismissed before the result is checked, so both outcomes clear it.
        Dialogs.dismissProgressDialog(ctx);
        if(result)
        {
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, R.string.error_connection, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    ///////////////////////////////////////////////

    /**
     * initialize JSON
     * @param response server response with tarifs
     */
    private void initJson(String response) {
        JSONObject  jObject;
        JSONArray   array_response;
        try {
            // Expects {"d": {"tarifs": [...]}}; malformed JSON or a missing key throws, and
            // typeOrders keeps its earlier empty list.
            jObject = new JSONObject(response);

            array_response = jObject.getJSONObject("d").getJSONArray("tarifs");

            typeOrders = parsedTypeOrders(array_response);

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * parsed JSON
     * @param array for parsed
     * @return list of type of orders
     */
    private ArrayList<TypeOfOrder> parsedTypeOrders(JSONArray array) {
        ArrayList<TypeOfOrder>  listOrders  = new ArrayList<TypeOfOrder>();
        int     length          = array.length();
        JSONObject  object;

        // Each element needs "name_type" and a "tarif" array of objects with "n", "id" and "v". A
        // JSONException drops that whole element, with any tariffs already read for it, while
        // other elements are still kept.
        for(int i=0; i<length; i++){
            try {
                TypeOfOrder ot = new TypeOfOrder();
                object         = array.getJSONObject(i);
                String orderName = object.getString("name_type");
                ot.setNameType(orderName);
                JSONArray tarif = object.getJSONArray("tarif");

                for(int j=0; j<tarif.length(); j++){
                    JSONObject classesJson = tarif.getJSONObject(j);

                    String name = classesJson.getString("n");
                    int id      = classesJson.getInt("id");
                    int value   = classesJson.getInt("v");
                    String shortName = name;
                    // Example with CROP_DENSITY 10: a name of 18 characters keeps its first 10
                    // plus "...", and a 7-character name stays whole. Because the test is >=, a
                    // name of exactly 10 characters is kept whole and gets "..." appended.
                    if(CROP_DENSITY != 0) {
                        if(name.length()>=CROP_DENSITY){
                            shortName = name.substring(0, CROP_DENSITY ) + "...";
                        } else {
                            shortName = name.substring(0, name.length());
                        }
                    }
                    // Stores both the full name and the cropped name for each tariff.
                    ot.newTarif(id, name, value, shortName);
                }
                listOrders.add(ot);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return listOrders;
    }
}
