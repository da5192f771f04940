/*
 * Lists the people the driver has exchanged messages with, read through a cursor over the local
 * message table, and passes the server's list of online users to the contact adapter alongside it.
 * onCreateView builds the cursor, adapter and listeners and registers a broadcast receiver.
 * onStart, that receiver and the select button each refetch the online list on a worker thread and
 * post the adapter update back through the shared Handler. loadUserOnline replaces the shared
 * users array whole, and the main thread reads it. Tapping a contact or an online user opens the
 * chat screen, and the options menu opens a group-message dialog; onDestroyView closes the cursor
 * and unregisters the receiver, so it must stay paired with onCreateView.
 */
package fragments;

import Adapter.AdapterContact;
import Adapter.AdapterUsersOnline;

import Db.DbAdapterMessage;
import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фрагмент контактов
 */
public class FragmentContacts extends Fragment {
    private static final String LOG_TAG = FragmentContacts.class.getSimpleName();
    private Context ctx;
    /**
     * Replaced in onCreateView by an instance that has been given the context through init, so
     * calls must not happen before the view exists.
     */
    private ApiRenrarex renrarex                = new ApiRenrarex();
    /**
     * Written by worker threads in loadUserOnline and read in posts on the main thread; volatile
     * so the main thread sees the newly assigned array, which is replaced whole rather than edited
     * in place.
     */
    private volatile JSONArray users        = new JSONArray();
    private AdapterContact adapterContacts;
    private ProgressDialog progressDialog;
    private AlertDialog alertOnLine;
    private DbAdapterMessage tableMessage;
    private Cursor cursorContacts;

    private Button buttonSelect;
    private ListView listContacts;
    private TextView textListEmpty;

    /**
     * Own driver id from settings, 0 when unset; loadUserOnline drops this id from the online list
     * so the driver never sees themselves.
     */
    private int id_driver = 0;
    /**
     * Bound to the looper of the thread that creates the fragment; every worker thread here posts
     * its UI work through it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called and the group-send item does not
        // appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        yaTransition(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_contacts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only the group-send item is handled; any other item returns false so the activity or
            // other fragments may handle it.
            case R.id.menu_send_group:
                showDialogSendGroup();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        ctx = getActivity();

        renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        tableMessage = DbAdapterMessage.getInstance(ctx);
        // When this is null the adapter stays null, the list gets no adapter and only the empty
        // view shows.
        cursorContacts = tableMessage.fetchUsersFromMessages();

        if (cursorContacts != null) {
            adapterContacts = new AdapterContact(ctx, cursorContacts, users);
        }

        textListEmpty = (TextView) view.findViewById(R.id.textListEmpty);

        listContacts = (ListView) view.findViewById(R.id.listContacts);
        listContacts.setAdapter(adapterContacts);
        listContacts.setOnItemClickListener(onListContactsItemClick);
        listContacts.setOnCreateContextMenuListener(onListContactsContextMenu);
        listContacts.setEmptyView(textListEmpty);

        buttonSelect = (Button) view.findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(buttonSelectClick);

        // Integer.valueOf throws NumberFormatException if the stored value is not numeric; the
        // default "0" gives id 0.
        id_driver = Integer.valueOf(DbAdapterSetting.getInstance(ctx).getString("id_driver", "0"));

        // Must be matched by the unregisterReceiver call in onDestroyView, otherwise the activity
        // leaks the receiver.
        ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityMessage"));

        return view;
    }

    @Override
    public void onStart() {
        // Refreshes contacts from the database each time the fragment becomes visible, picking up
        // chats started elsewhere.
        cursorContacts.requery();

        new Thread(new Runnable(){
            public void run(){
                int errno = loadUserOnline();
                // On -8 the adapter is left alone; on 1 or 2 it is still handed users, which keeps
                // its previous array if the fetch or parse failed.
                if(errno != -8){
                    handler.post(new Runnable(){
                        public void run(){
                            if (adapterContacts != null) {
                                adapterContacts.setUsers(users);
                            }
                        }
                    });
                }
            }
        }).start();
        super.onStart();
    }
    //Click Button
    private View.OnClickListener buttonSelectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buttonSelect.setEnabled(false);
            progressDialog = ProgressDialog.show(ctx, ctx.getString(R.string.load_useronline), ctx.getString(R.string.wait), true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int code = loadUserOnline();
                    try {
                        // If the activity is finishing nothing is shown and the button stays
                        // disabled; the cast holds because ctx comes from getActivity.
                        if (!((Activity) ctx).isFinishing()) {
                            progressDialog.dismiss();
                            if (code == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonSelect.setEnabled(true);
                                        if (adapterContacts != null) {
                                            adapterContacts.setUsers(users);
                                        }
                                        // Each row is one JSONObject from the users array as
                                        // filtered by loadUserOnline.
                                        final AdapterUsersOnline adapter = new AdapterUsersOnline(ctx, users);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                        builder.setTitle(ctx.getString(R.string.users_online));
                                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                JSONObject user = (JSONObject) adapter.getItem(which);
                                                try {
                                                    int user_id  = user.getInt("id");
                                                    String user_g  = user.getString("g").trim();
                                                    String user_n = user.getString("n").trim();
                                                    // Storing the picked user in the message table makes
                                                    // them appear in the contact list on the next
                                                    // requery, before the chat opens.
                                                    tableMessage.addUser(user_id, user_n, user_g);
                                                    ActivityMessage.startIntent(ctx, user_id, user_n);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        alertOnLine = builder.create();
                                        // Only an item tap or the back key closes the list, not a
                                        // stray touch outside it.
                                        alertOnLine.setCanceledOnTouchOutside(false);
                                        alertOnLine.show();
                                    }
                                });
                            } else if(code == 2){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonSelect.setEnabled(true);
                                        Toast.makeText(ctx, ctx.getString(R.string.users_online_nobody), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonSelect.setEnabled(true);
                                        Toast.makeText(ctx, ctx.getString(R.string.errors_onload_useronline), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    /**
     * On each broadcast the contact cursor is re-queried and the online list refetched so a new
     * conversation shows up at once.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int user_id = intent.getIntExtra("user_id", 0);
            String user_n = intent.getStringExtra("user_n");

            cursorContacts.requery();

            new Thread(new Runnable(){
                public void run(){
                    // Unlike onStart, the result code is ignored here and the adapter is updated
                    // even after a -8.
                    loadUserOnline();
                    handler.post(new Runnable(){
                        public void run(){
                            if (adapterContacts != null) {
                                adapterContacts.setUsers(users);
                            }
                        }
                    });
                }
            }).start();
        }
    };

    private AdapterView.OnItemClickListener onListContactsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions map straight to cursor rows because the adapter is built on this same
            // cursor; an out-of-range position does nothing.
            if(cursorContacts.moveToPosition(position)){
                int user_id  = cursorContacts.getInt(cursorContacts.getColumnIndex("user_id"));
                String user_n  = cursorContacts.getString(cursorContacts.getColumnIndex("user_n")).trim();
                ActivityMessage.startIntent(ctx, user_id, user_n);
            }
        }
    };

    private View.OnCreateContextMenuListener onListContactsContextMenu = new View.OnCreateContextMenuListener(){
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
            // ListView supplies AdapterContextMenuInfo for its rows, so the cast holds for menus
            // opened on this list.
            AdapterView.AdapterContextMenuInfo MenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Captured as final so the delete listener can seek back to the same row later.
            final int position = MenuInfo.position;
            cursorContacts.moveToPosition(position);
            menu.setHeaderTitle(cursorContacts.getString(cursorContacts.getColumnIndex("user_n")));
            MenuItem deleteItem = menu.add(ctx.getString(R.string.message_delete));
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // the list may have moved the cursor since the menu was opened
                    cursorContacts.moveToPosition(position);
                    int user_id  = cursorContacts.getInt(cursorContacts.getColumnIndex("user_id"));
                    // Requeries only when the delete reports success, so the row vanishes from the
                    // list; returning false leaves the click unconsumed.
                    if(tableMessage.deleteMessages(user_id)){
                        cursorContacts.requery();
                    }
                    return false;
                }
            });
        }
    };

    // 0 - users found, 1 - no or malformed response, 2 - nobody online, -8 - server rejected the request
    private int loadUserOnline(){
        // Retries once when the first call returns null, then gives up with code 1.
        JSONObject response = renrarex.getUsersOnline();
        if(response == null){
            response = renrarex.getUsersOnline();
        }
        int error = 0;
        if (response != null) {
            try {
                int code_response = response.getInt("c");
                // Returns before touching users, so a rejected request keeps the previous list.
                if(code_response == ApiRenrarex.CODE_ERROR_AUTH){
                    return -8;
                }
                JSONArray online = new JSONArray();
                JSONArray temp = new JSONArray();
                temp = response.getJSONObject("d").getJSONArray("online");
                // Example: online ids 5, 12, 7 with id_driver 12 gives users 5 and 7 and code 0;
                // online ids just 12 gives an empty array and code 2.
                for(int i = 0; i < temp.length(); i++ ){
                    if(temp.getJSONObject(i).getInt("id") != id_driver){
                        online.put(temp.getJSONObject(i));
                    }
                }
                // Assigned even when empty; a JSONException part way through the loop leaves the
                // old array in place.
                users = online;
                if(online.length() == 0){
                    error = 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                error = 1;
            }
        }else {
            error = 1;
        }
        return error;
    }

    @Override
    public void onPause() {
        // Closes open dialogs when the fragment leaves the foreground so they are not left
        // attached to a hidden window.
        dismissDialogs();
        super.onPause();
    }

    private void dismissDialogs(){
        if (alertOnLine != null) {
            alertOnLine.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        dismissDialogs();
        if(cursorContacts != null){cursorContacts.close();}
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Builds the group-message dialog; the send button's listener is set after show() because
     * AlertDialog buttons only exist once shown, and replacing the default handler keeps the
     * dialog open on empty text or a failed send.
     */
    private void showDialogSendGroup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.group_distribution));
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.frame_send_group, null);

        final RadioButton radioDispatchers = (RadioButton) view.findViewById(R.id.radioDispatchers);
        final RadioButton radioDrivers = (RadioButton) view.findViewById(R.id.radioDrivers);
        final EditText editBody = (EditText) view.findViewById(R.id.editBody);

        // Dispatchers is the preselected audience.
        radioDispatchers.setChecked(true);
        builder.setView(view);
        builder.setPositiveButton(ctx.getString(R.string.send_short), null);
        builder.setNegativeButton(ctx.getString(R.string.cancel), null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while sending to block double sends; each path below enables it again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Stays empty if neither radio is checked; if both are, the driver check runs
                // second and wins.
                String to = "";
                if(radioDispatchers.isChecked()){
                    to = "dispatchers";
                }
                if(radioDrivers.isChecked()){
                    to = "driver";
                }
                final String body = editBody.getText().toString().trim();
                final String toGroup = to;
                // Empty or whitespace-only text sends nothing and just re-enables the button.
                if (!body.equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean res = renrarex.sendMessageGroup(toGroup, body);
                            // One retry on failure before reporting the message as not sent.
                            if(!res){
                                res = renrarex.sendMessageGroup(toGroup, body);
                            }
                            final boolean sent = res;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sent) {
                                        Toast.makeText(ctx, ctx.getString(R.string.message_was_send), Toast.LENGTH_SHORT).show();
                                        // Dismissed only on success, so after a failure the text
                                        // is kept for another try.
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(ctx, ctx.getString(R.string.message_not_send), Toast.LENGTH_SHORT).show();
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

    /**
     * After detaching, sets the support Fragment's private child fragment manager field to null by
     * reflection so the fragment keeps none from its previous attachment; if the field is absent
     * or inaccessible the app crashes with a RuntimeException.
     */
    @Override
    public void onDetach() {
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

    @Override
    public void onResume() {
        super.onResume();
        Dialogs.dismissNewMessage();
    }

    /**
     * Reports an analytics event through YandexMetrica only on first creation, not when restored
     * from saved state; a JSONException from building the payload is only logged.
     */
    private void yaTransition(Bundle savedInstanceState){
        if (savedInstanceState == null) {
            try {
                YandexMetrica.reportEvent("ПЕРЕХОД", new JSONObject().put("СООБЩЕНИЯ", "").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
