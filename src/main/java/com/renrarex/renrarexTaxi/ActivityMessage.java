/*
 * Shows one user's message thread from the local message table, sends new text through ApiRenrarex
 * on a worker thread, and stores a message once the server accepts it. init reads the user id,
 * name and order id from the launching intent, opens a cursor for that user and binds it to the
 * list. Each later refresh requeries that shared cursor and scrolls to the last row. A matching
 * broadcast sets new_message, and the next touch, key, menu or back press marks the thread read
 * through clearNewMessage and cancels that user's notification.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterMessage;

import Db.DbAdapterMessage;

import Tools.ApiRenrarex;
import Tools.Logs;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one user: lists stored messages for message_user_id, sends new ones through
 * ApiRenrarex, and refreshes when a BROADCAST_ACTION broadcast names the same user.
 */
public class ActivityMessage extends ActivityBase{

	private static final String LOG_TAG = "Activity Message";
	public static final String BROADCAST_ACTION = "ru.renrarex.renrarexTaxi.ActivityMessage";
	/**
	 * Notification id cancelled in onResume, separate from the per-user ids that hideNotif
	 * cancels.
	 */
	public static final int NOTIFICATION_ID_MESSAGE = 56;
			
	private DbAdapterMessage tableMessage;
	/**
	 * Shared by the list adapter, the click and menu handlers, the receiver and the send thread;
	 * init closes the old one before replacing it.
	 */
	private Cursor cursorMessage;
	
	private ListView listMessages;
	private EditText editBody;
			
	private Button buttonTemplate;
	private Button buttonSend;
	
	private ApiRenrarex renrarex = new ApiRenrarex();
	private Context context;
	/**
	 * Created during construction on the main thread, so posted runnables touch views on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	
	private int message_user_id;
	private String message_user_n, order_id;

	private TextView textListEmpty;
	
	/**
	 * Set only by the broadcast receiver, so clearNewMessage(false) writes to the database only
	 * after a message has arrived.
	 */
	private boolean new_message = false;
	
	private AdapterMessage adapterMessage;
	
    /**
     * Volatile because onDestroy sets it on the UI thread while a send thread reads it.
     */
    private volatile boolean stop = false;
	
    /**
     * REORDER_TO_FRONT with SINGLE_TOP brings back a running instance, which gets the new extras
     * through onNewIntent instead of a second screen.
     */
    public static Intent getIntent(Context context, int user_id, String user_n, String order_id){
		Intent intent = new Intent();

		intent.setClass(context, ActivityMessage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
          	  .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_n", user_n);
        intent.putExtra("order_id", order_id);
        
        return intent;
    }

    public static Intent getIntent(Context context, int user_id, String user_n){
    	// The shorter overloads pass an empty order_id, so init always finds the key and
    	// overwrites any earlier order.
    	return getIntent(context, user_id, user_n, "");
    }
	  
    public static void startIntent(Context context, int user_id, String user_n, String order_id){
    	context.startActivity(getIntent(context, user_id, user_n, order_id));
    }
  
	public static void startIntent(Context context, int user_id, String user_n){
		context.startActivity(getIntent(context, user_id, user_n, ""));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;
		renrarex.init(this);
		IntentFilter iFilter = new IntentFilter(BROADCAST_ACTION);
		// The receiver is registered before init runs; onDestroy unregisters it.
		registerReceiver(br, iFilter);
        
		textListEmpty = (TextView) findViewById(R.id.textListEmpty);
		
		listMessages = (ListView) findViewById(R.id.listMessages);
		listMessages.setSelection(listMessages.getCount()-1);
		listMessages.setOnCreateContextMenuListener(messageContextMenu);

		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(buttonSendClick);
		
		buttonTemplate = (Button) findViewById(R.id.buttonTemplate);
		buttonTemplate.setOnClickListener(buttonTemplateClick);

		editBody = (EditText) findViewById(R.id.editBody);
		editBody.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				clearNewMessage(false);
				return false;
			}
		});
		editBody.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				clearNewMessage(false);
				return false;
			}
		});
		editBody.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearNewMessage(false);
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				clearNewMessage(false);
			}
			@Override
			public void afterTextChanged(Editable s) {
				clearNewMessage(false);
			}
		});
		
		// Binds the list for the user in the launching intent; every later method assumes
		// cursorMessage and tableMessage are set.
		init(getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs on every return to the screen, so that notification does not outlive an open chat.
		nMgr.cancel(NOTIFICATION_ID_MESSAGE);		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logs.d(LOG_TAG, "onNewIntent");
		init(intent);
		// Passing true marks the thread read even though no broadcast set new_message.
		clearNewMessage(true);
		setVisibleControls();
	}

	public void init(Intent intent){

		// Without extras the screen closes and returns before any cursor is opened.
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			Logs.d(LOG_TAG,"extras == null");
			finish();
			return;
		}

		message_user_id = bundle.getInt("user_id");
		// A missing user_n key keeps the previous name, so the title stays as it was.
		if(bundle.containsKey("user_n")){
			message_user_n = bundle.getString("user_n");
		}
		if(message_user_id == 0){
			Logs.d(LOG_TAG,"message_user_id == 0");
			finish();
		}
		if(bundle.containsKey("order_id")){
			order_id = bundle.getString("order_id");
		}
				
		setTitle(message_user_n);

		// Closes the cursor from an earlier intent before opening one for the new user.
		if(cursorMessage != null) cursorMessage.close();
		tableMessage = DbAdapterMessage.getInstance(context);
		cursorMessage = tableMessage.fetchMessages(message_user_id);
	
		adapterMessage = new AdapterMessage(context, cursorMessage);	
		listMessages.setAdapter(adapterMessage);
		listMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows of type "alarm" react to a tap; their trimmed object value is handed
				// to ActivityMap.
				if(cursorMessage.moveToPosition(position)){
					String type = cursorMessage.getString(cursorMessage.getColumnIndex("type"));
					String object = cursorMessage.getString(cursorMessage.getColumnIndex("object")).trim();
	
					if(type.equals("alarm")){
						Intent intent = ActivityMap.getIntent(context, object);
						startActivity(intent);
					}
				}
				
			}
		});

		cursorMessage.requery();
		cursorMessage.moveToLast();
		// Scrolls to the newest message, for example row 9 of a 10-row list.
		listMessages.setSelection(listMessages.getCount()-1);
		
		editBody.setText("");
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev){
		// The event still reaches the views; every touch then counts as reading the thread.
		super.dispatchTouchEvent(ev);
		clearNewMessage(false);
		return false;
	}
	
	@Override
	public void onBackPressed() {
		clearNewMessage(false);
		super.onBackPressed();
	}

	/**
	 * always forces the update. For user 42 it marks that user's messages read and cancels
	 * notification 1042.
	 */
	public void clearNewMessage(boolean always){
		if(new_message || always){
			tableMessage.setAllMessageReadFlag1(message_user_id);
			hideNotif(0);
		}
		// Reset in both branches, so one arrival leads to at most one database update.
		new_message = false;		
	}
	
	private BroadcastReceiver br = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing user_id reads as 0, which does not match the id of an open thread.
			int user_id = intent.getIntExtra("user_id", 0);
			String user_name = intent.getStringExtra("user_n");
			if (message_user_id == user_id){ 
				message_user_n = user_name;
				setTitle(message_user_n);
				cursorMessage.requery();
				cursorMessage.moveToLast();
				listMessages.setSelection(listMessages.getCount()-1);

				// Marks the new arrival so the next user interaction records it as read.
				new_message = true;
		        setVisibleControls();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// a running send still stores a message that the server took; the list is already gone.
		stop = true;
		
		clearNewMessage(false);
		if (cursorMessage != null) {cursorMessage.close();}
		unregisterReceiver(br);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Forced, so messages that came in while the screen was hidden are marked read when it
		// becomes visible.
		clearNewMessage(true);
		cursorMessage.requery();
		cursorMessage.moveToLast();
		listMessages.setSelection(listMessages.getCount()-1);
		
        setVisibleControls();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		clearNewMessage(false);
		return super.onKeyDown(keyCode, event);
	}
	
	private View.OnClickListener	buttonTemplateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String[] templates = getResources().getStringArray(R.array.message_default);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.message));
			builder.setItems(templates, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					editBody.setText(templates[index]);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	private View.OnClickListener	buttonSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only non-empty raw text triggers a send, and the text is trimmed before sending.
			if(!editBody.getText().toString().equals(""))	sendMessage(editBody.getText().toString().trim());
		}
	};
	
	private void hideNotif(int through){
		// Runs off the UI thread so the optional delay in milliseconds does not block the screen;
		// clearNewMessage passes 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(through);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Per-user notification id is the user id plus 1000.
				nMgr.cancel(message_user_id+1000);
			}
		}).start();		
	}
	
	private View.OnCreateContextMenuListener messageContextMenu = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {			
			AdapterView.AdapterContextMenuInfo MenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    int position = MenuInfo.position;			
		    MenuItem menuitem;
		    
			menu.setHeaderTitle(getString(R.string.message));
			
			menuitem = menu.add(getString(R.string.message_delete));
			menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Reads the _id of the long-pressed row and refreshes the list only when the
					// delete reports success.
					cursorMessage.moveToPosition(position);
					int row_id = cursorMessage.getInt(cursorMessage.getColumnIndex("_id"));
					if(tableMessage.deleteMessage(row_id)){
						cursorMessage.requery();
						setVisibleControls();
					}
					return false;
				}
			});
		}
	};
	
	private void showDialogDeleteAll(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.message_clear));
		builder.setMessage(getString(R.string.message_clear_dialog_text));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               // Removes every stored message for this user, then refreshes the list and the
	               // empty-state text.
	               tableMessage.deleteMessages(message_user_id);
	               cursorMessage.requery();
	               setVisibleControls();
	               dialog.cancel();
	           }
	       });
	       builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
	       AlertDialog dialog = builder.create();
	       // Only the Yes and No buttons close the dialog.
	       dialog.setCanceledOnTouchOutside(false);
	       dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_message, menu);		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		clearNewMessage(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true only for handled items, so other menu ids fall through as unhandled.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
	    case R.id.menu_message_delete_all:
			showDialogDeleteAll();
	        break;
	    case R.id.menu_parking_contacts:
			ActivityContacts.start(context);
	        break;
		default:
			flag = false;
		}
		return flag;	
	}
	
	public void sendMessage(final String textBody) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
								
				// Controls are disabled on the UI thread while the request runs on this worker
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						buttonTemplate.setEnabled(false);
						buttonSend.setEnabled(false);
						editBody.setEnabled(false);
					}
				});
				
				JSONObject json_response = null;
				// At most two attempts, and a null response counts as failure. If the first call
				// returns null and the second a JSON object, the loop stops after the second with
				// ok true.
				for(int i=0; i<2; i++){
					json_response = renrarex.SendMessage(String.valueOf(message_user_id), textBody, order_id);
					if(json_response != null) ok = true;
					else ok = false;
					if (ok)	break;
				}
				
				if (!stop || ok){  //  если экран закрыли, принятое сервером сообщение всё равно сохраняем
											
					if(ok) {					
						// The local time is a fallback, used when the response has no d.date
						// value.
						SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, HH:mm");
						String send_date = sdf.format(System.currentTimeMillis());
						try {
							send_date = json_response.getJSONObject("d").getString("date");
						} catch (JSONException e1) { e1.printStackTrace(); }
						final String date = send_date;
						
						handler.post(new Runnable() {
							public void run() {
								 try {
										// The stored row carries the server date and the trimmed
										// text; an IllegalStateException is caught so the
										// remaining UI updates still run.
										tableMessage.addMessage(
												message_user_id,
												-1,
												date,
												"type",
												textBody,
												"");
									} catch (IllegalStateException e) { e.printStackTrace(); }
									 
								// Guarded separately, so a requery failure still re-enables the
								// controls.
								try {
									cursorMessage.requery();
									cursorMessage.moveToLast();
								} catch (IllegalStateException e) { e.printStackTrace(); }			
								listMessages.setSelection(listMessages.getCount()-1);
								buttonTemplate.setEnabled(true);
								buttonSend.setEnabled(true);
								editBody.setEnabled(true);
								// The input is cleared only after a successful send; on failure
								// the text stays so it can be sent again.
								editBody.setText("");
				 
								setVisibleControls();
							}
						});
						
					} else {
						
						// Failure path: controls come back with the text kept, and a short toast
						// reports that the message was not sent.
						handler.post(new Runnable() {
							@Override
							public void run() {
								buttonTemplate.setEnabled(true);
								buttonSend.setEnabled(true);
								editBody.setEnabled(true);
								Toast.makeText(getApplicationContext(),
										getString(R.string.message_not_send), Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			}
		}).start();
	}
	
	private void setVisibleControls(){
		// The empty-state text shows only when this user's cursor has no rows.
		if(cursorMessage.getCount() == 0)  textListEmpty.setVisibility(View.VISIBLE);
		else  textListEmpty.setVisibility(View.GONE);
	}
	
}
