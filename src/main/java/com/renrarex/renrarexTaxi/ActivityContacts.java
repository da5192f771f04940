/*
 * Shows a list of contacts read from the local message table through a cursor, together with the
 * list of users currently online fetched from the server, and hands both to one AdapterContact.
 * Every online fetch runs loadUserOnline on a new thread, which replaces the users field, and then
 * posts to handler so that adapterContacts.setUsers runs on the UI thread. onStart, the select
 * button and the broadcast receiver all follow this path. Tapping a contact or an online user
 * opens ActivityMessage for that user id and name. onCreate registers the receiver and fetches the
 * cursor, and onDestroy unregisters the receiver and closes the cursor.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterContact;
import Adapter.AdapterUsersOnline;

import Db.DbAdapterMessage;
import Db.DbAdapterSetting;

import Tools.ApiRenrarex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityContacts extends ActivityBase{
    private static final String LOG_TAG = "ActivityContactsM";
    /**
     * API client; onCreate calls init on it before any request is made.
     */
    private ApiRenrarex renrarex = new ApiRenrarex();
    /**
     * Starts as an empty array so the adapter has data before the first fetch; loadUserOnline
     * replaces it on worker threads, and it is read on the UI thread inside handler posts.
     */
    private JSONArray users = new JSONArray();
    /**
     * Own id read from settings in onCreate, with "0" as the default; loadUserOnline drops the
     * entry with this id from the online list.
     */
    private int id_driver = 0;
    /**
     * Kept in a field so that dismissDialogs can close the online-users dialog on pause and
     * destroy.
     */
    private AlertDialog alertOnLine;
    /**
     * Created while the activity is constructed, so posts to it run on the main thread, where
     * views and adapters may be touched.
     */
    private Handler handler = new Handler();
    private Button buttonSelect;
    private Context context;
    private TextView textListEmpty;
    private ListView listContacts;
    /**
     * Requeried in onStart, when a broadcast arrives and after a delete, and closed in onDestroy.
     */
    private Cursor cursorContacts;
    private DbAdapterMessage tableMessage;
    /**
     * Set only by the select button; dismissDialogs checks it for null because it may never have
     * been shown.
     */
    private ProgressDialog progressDialog;
    private AdapterContact adapterContacts;
    private DbAdapterSetting pref_db;

    public static Intent getIntent(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, ActivityContacts.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one, and
        // SINGLE_TOP routes a repeat start to onNewIntent when the screen is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public static void start(Context ctx) {
        ctx.startActivity(getIntent(ctx));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        context = this;

        renrarex.init(this);
        tableMessage = DbAdapterMessage.getInstance(context);
        // The cursor must exist before the adapter is built, because AdapterContact receives it in
        // its constructor.
        cursorContacts = tableMessage.fetchUsersFromMessages();

        adapterContacts = new AdapterContact(context, cursorContacts, users);

        textListEmpty = (TextView)findViewById(R.id.textListEmpty);
        listContacts = (ListView)findViewById(R.id.listContacts);
        listContacts.setAdapter(adapterContacts);
        listContacts.setOnItemClickListener(onListContactsItemClick);
        listContacts.setOnCreateContextMenuListener(onListContactsContextMenu);
        // textListEmpty is shown in place of the list whenever the adapter reports no rows.
        listContacts.setEmptyView(textListEmpty);

        buttonSelect = (Button)findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(buttonSelectClick);

        pref_db = DbAdapterSetting.getInstance(this);
        id_driver = Integer.valueOf(pref_db.getString("id_driver", "0"));

        // The receiver listens for this action string; the registration is paired with
        // unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter("ru.renrarex.renrarexTaxi.ActivityMessage");
        registerReceiver(br, filter);
    }

    @Override
    protected void onStart() {
        // Requery so that conversations added while the screen was hidden show up on return.
        cursorContacts.requery();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An auth error code closes the screen. Any other result pushes users to the
                // adapter: an empty list for code 2, and the unchanged previous list when both
                // requests fail.
                if (loadUserOnline() == ApiRenrarex.CODE_ERROR_AUTH){
                    ActivityContacts.this.finish();
                }else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapterContacts.setUsers(users);
                        }
                    });
                }
            }
        }).start();
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_contacts, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown menu items return false without reaching super.
        boolean flag = false;
        switch (item.getItemId()){
            case R.id.menu_send_group:
                showDialogSendGroup();
                flag = true;
                break;
        }

        return flag;
    }

    private void showDialogSendGroup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(context.getString(R.string.group_distribution));
        View layout = LayoutInflater.from(this).inflate(R.layout.frame_send_group, null);
        final RadioButton radioDispatchers = (RadioButton)layout.findViewById(R.id.radioDispatchers);
        final RadioButton radioDrivers = (RadioButton)layout.findViewById(R.id.radioDrivers);
        final EditText editBody = (EditText)layout.findViewById(R.id.editBody);
        radioDispatchers.setChecked(true);
        builder.setView(layout);
        // No listener is given here; the real one is attached after show(), so pressing Send does
        // not auto-dismiss the dialog and it stays open when sending fails.
        builder.setPositiveButton(context.getString(R.string.send_short), null);
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        // getButton only returns the button once the dialog has been shown, which is why this
        // comes after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled while the request runs so one message is not sent twice; every outcome
                // below re-enables it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                String to = "";
                if (radioDispatchers.isChecked()){
                    to = "dispatchers";
                }
                // Checked after dispatchers, so drivers would win if both were checked.
                if (radioDrivers.isChecked()){
                    to = "driver";
                }
                final String body = editBody.getText().toString().trim();
                final String toGroup = to;
                // A blank or whitespace-only body sends nothing and just re-enables the button.
                if (!body.equals("")){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean res = renrarex.sendMessageGroup(toGroup, body);
                            if (!res){
                                // One retry, so a failed message makes at most two requests.
                                res = renrarex.sendMessageGroup(toGroup, body);
                            }
                            final boolean sent = res;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sent){
                                        Toast.makeText(context, context.getString(R.string.message_was_send), Toast.LENGTH_SHORT).show();
                                        // Dismissed only on success, so after a failure the typed
                                        // text is still there for another try.
                                        dialog.dismiss();
                                    }else{
                                        Toast.makeText(context, context.getString(R.string.message_not_send), Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                }
                            });
                        }
                    }).start();
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    private View.OnClickListener buttonSelectClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled for the duration of the fetch; each posted branch below re-enables it.
            buttonSelect.setEnabled(false);
            progressDialog = ProgressDialog.show(context, context.getString(R.string.load_useronline), context.getString(R.string.wait), true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int error = loadUserOnline();
                    progressDialog.dismiss();
                    // Code 0 shows a pick list of online users, code 2 shows a nobody-online
                    // toast, and any other code, including the auth code, shows a generic
                    // load-error toast.
                    if (error == 0){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                buttonSelect.setEnabled(true);
                                adapterContacts.setUsers(users);
                                final AdapterUsersOnline adapter = new AdapterUsersOnline(context, users);
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(getString(R.string.users_online));
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int index) {
                                        JSONObject user = (JSONObject)adapter.getItem(index);
                                        try{
                                            final int user_id = user.getInt("id");
                                            final String user_g = user.getString("g").trim();
                                            final String user_n = user.getString("n").trim();
                                            // Adding the user to the local table first means they
                                            // appear in the contacts cursor once the screen
                                            // requeries.
                                            tableMessage.addUser(user_id, user_n, user_g);
                                            ActivityMessage.startIntent(context, user_id, user_n);
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                alertOnLine = builder.create();
                                alertOnLine.setCanceledOnTouchOutside(false);
                                alertOnLine.show();
                            }
                        });
                    }else{
                        if (error == 2){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    buttonSelect.setEnabled(true);
                                    Toast.makeText(context, context.getString(R.string.users_online_nobody), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    buttonSelect.setEnabled(true);
                                    Toast.makeText(context, context.getString(R.string.errors_onload_useronline), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    };

    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int user_id = intent.getIntExtra("user_id", 0);
            String user_n = intent.getStringExtra("user_n");
            // Requery first, then refresh the online list. The return code is ignored, so the
            // adapter gets whatever users holds afterwards.
            cursorContacts.requery();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadUserOnline();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapterContacts.setUsers(users);
                        }
                    });
                }
            }).start();

        }
    };

    /**
     * Returns 0 on success, 1 when both requests return null, 2 when no one but this driver is
     * online, and -8 when the server sends that code. Runs on worker threads and replaces the
     * users field. A JSON parse error is logged, keeps the previous list and returns 1.
     */
    private int loadUserOnline(){
        int error = 0;
        JSONObject response = renrarex.getUsersOnline();
        if (response == null){
            // A null response gets exactly one retry.
            response = renrarex.getUsersOnline();
        }
        if (response != null){
            try {
                int code_response = response.getInt("c");
                if (code_response == ApiRenrarex.CODE_ERROR_AUTH){

                    return -8;
                }
                JSONArray list = new JSONArray();
                JSONArray temp = new JSONArray();
                temp = response.getJSONObject("d").getJSONArray("online");
                for(int i=0; i<temp.length(); i++){
                    // Own entry is skipped. For example, with online ids 5 and 7 and id_driver 5,
                    // the list becomes [7] and the result is 0; with only id 5 online, the list is
                    // empty and the result is 2.
                    if (temp.getJSONObject(i).getInt("id") != id_driver){
                        list.put(temp.getJSONObject(i));
                    }
                }
                // Assigned before the emptiness check, so an empty result also clears the
                // adapter's online users. A JSON error inside the loop leaves this line unreached.
                users = list;
                //Если пустой список пользователей
                if (list.length() == 0){
                    error = 2;
                }
            }catch (JSONException e){
                e.printStackTrace();
                error = 1;
            }

        }else{
            error = 1;
        }


        return error;
    }


    private AdapterView.OnItemClickListener onListContactsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The list position is used directly as the cursor row; if moveToPosition fails, the
            // tap is ignored.
            if (cursorContacts.moveToPosition(position)){
                int user_id = cursorContacts.getInt(cursorContacts.getColumnIndex("user_id"));
                String user_n = cursorContacts.getString(cursorContacts.getColumnIndex("user_n")).trim();
                ActivityMessage.startIntent(context, user_id, user_n);
            }
        }
    };

    private View.OnCreateContextMenuListener onListContactsContextMenu = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo MenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final int position = MenuInfo.position;
            // The row is looked up from the context-menu position, and user_id is captured as
            // final for the item listener.
            cursorContacts.moveToPosition(position);
            menu.setHeaderTitle(cursorContacts.getString(cursorContacts.getColumnIndex("user_n")));
            final int user_id = cursorContacts.getInt(cursorContacts.getColumnIndex("user_id"));
            MenuItem menuitem=menu.add(getString(R.string.message_delete));
            menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The cursor is requeried only when the delete reports success; returning
                    // false lets the default menu handling go on.
                    if (tableMessage.deleteMessages(user_id)){
                        cursorContacts.requery();
                    }
                    return false;
                }
            });
        }
    };

    @Override
    public void onPause() {
        // Open dialogs are closed when the screen leaves the foreground, so they do not outlive
        // its window.
        dismissDialogs();
        super.onPause();
    }

    private void dismissDialogs(){
        if (alertOnLine != null){
            alertOnLine.dismiss();
        }
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissDialogs();
        if (cursorContacts != null){
            cursorContacts.close();
        }
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(br);
        super.onDestroy();
    }
}
