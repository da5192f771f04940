/*
 * Builds a list of name/value rows that describe one order, and renders each as a label, a value,
 * an optional icon and an optional click action. addOrder clears the list and appends rows in a
 * fixed order: a client-call row when allowed, filing date, route points, rate, approximate
 * distance and time, options, comment, seller and client details. Empty values are skipped. Each
 * addParam notifies the list. The call row's listener confirms through a dialog, then either asks
 * the server to originate the call on a background thread or dials from the phone, depending on
 * two settings.
 */
package Adapter;

import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;

public class AdapterOrder2Info extends BaseAdapter { 
	private Context context;
	private final ArrayList<ParamItem> mItems = new ArrayList<ParamItem>();
    private final LayoutInflater mLayoutInflater;
	/**
	 * Settings store read for the "order_originate_call" and "order_call_client" flags; each is
	 * enabled only when its value equals "1".
	 */
	private final DbAdapterSetting pref_db;
	/**
	 * API client, initialized with the context in the constructor, used for server-originated
	 * calls.
	 */
	private final ApiRenrarex renrarex;

    public AdapterOrder2Info(Context context) {
    	this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        pref_db = DbAdapterSetting.getInstance(context);
        renrarex = new ApiRenrarex();
        renrarex.init(context);
    }

    public int getCount() {
        return mItems.size();
    }

	public Object getItem(int position) {
		return mItems.get(position);
	}
	
    public long getItemId(int position) {
       // Row ids are positions, so they change whenever rows are cleared and re-added.
       return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reused views keep state from their previous row, so every field below, including
            // icon visibility and click state, is reset on each bind.
            view = inflater.inflate(R.layout.adapter_order2_info, null);
        } else {
            view = convertView;
        }

        ParamItem item = mItems.get(position);
        
    	// устанавливаем данные
        TextView textParamName = (TextView)view.findViewById(R.id.textParamName);
        textParamName.setText(item.Name);

        TextView textParamValue = (TextView)view.findViewById(R.id.textParamValue);
        textParamValue.setText(item.Value);
        

        // An iconRes of 0 means no icon, which is what rows built with the two-argument
        // constructor get.
        if(item.iconRes != 0) {
        	ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
        	ivIcon.setImageResource(item.iconRes);
        	ivIcon.setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.ivIcon).setVisibility(View.GONE);
        }

        if(item.listener != null)
        	view.setOnClickListener(item.listener);
        else {
        	// Clearing both the listener and clickability keeps a recycled view from firing the
        	// previous row's action.
        	view.setOnClickListener(null);
        	view.setClickable(false);
        }

        return view;
    }

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public void addParam(String name, String value) {
		mItems.add(new ParamItem(name, value));
		notifyDataSetChanged();
	}
	
	public void addParam(ParamItem paramItem) {
		mItems.add(paramItem);
		notifyDataSetChanged();
	}
	
    public void addOrder(Order order) {
    	
    	// проверка на null
    	if (null == order) return;
    	
    	// очищаем старые данные
    	clear();

    	//	если по заказу представлена возможность осуществить вызов на телефон клиента
    	//	и включена соответствующая настройка
    	boolean clientNumberExist = (!order.client_phone.trim().equals("") && !order.client_phone.trim().equals("0"));
        // The flags are final so the dialog listener can read them. They are captured once per
        // addOrder call, so a later settings change takes effect only after another addOrder.
        final boolean isServerCall;
        final boolean isDirectCall;
    	boolean callPossible;

        isServerCall = (pref_db.getString("order_originate_call", "0").equals("1"));
        isDirectCall = (pref_db.getString("order_call_client", "0").equals("1"));
    	callPossible = (isServerCall || isDirectCall);

        // The call row appears only for accepted or came statuses and a phone that is neither
        // blank nor "0", whatever the settings say.
        boolean visibleStatusesOk = (order.status.equals(Order.STATUS_ORDER_ACCEPTED) || order.status.equals(Order.STATUS_ORDER_CAME));

        if (clientNumberExist && callPossible && visibleStatusesOk ) {

            //-- для конечной переменной (будем использовать ее в listener'e)
            final Order finOrder = order;
            //-- элемент "Звонок клиенту", тип вызова определяется настройками
            final View.OnClickListener callClientClick = new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(context.getString(R.string.originate_call));
                    b.setMessage(context.getString(R.string.dialog_default_confirm_msg));
                    b.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When both flags are set, the server call wins. The toast reports
                            // only that the request was started, not its outcome.
                            if (isServerCall) {
                                //-- если настройка указывает на то, что следует инициировать вызов через renrarex
                                //-- новый поток с запросом
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on a new thread so the dialog click returns without
                                        // waiting for the request.
                                        renrarex.OriginateCall(finOrder.id);
                                    }
                                }).start();
                                Toast.makeText(context, context.getText(R.string.request_accepted), Toast.LENGTH_LONG).show();
                            } else if (isDirectCall) {
                                //-- если настройка указывает на то, что следует инициировать вызов через телефон
                                finOrder.callClient();
                            }
                        }
                    });
                    b.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.show();
                }
            };

            //-- звонок через сервис имеет приоритет над звонком через телефон
            if (pref_db.getString("order_originate_call", "0").equals("1")) {
                //-- если настройка указывает на реализацию звонка 'при помощи сервиса'
                addParam(new ParamItem(context.getString(R.string.order_call_client), context.getString(R.string.originate_call),
                        callClientClick, R.drawable.call
                ));
            } else if (pref_db.getString("order_call_client", "0").equals("1")) {
                //-- если настройка указывает на реализацию звонка 'через телефон'

                String callItemText;
                //-- разбить строку телефона на номер и добавочный номер
                String[] arrayPhones = order.client_phone.split(",");
                //-- если есть добавочный номер, выводим его после основного
                if (arrayPhones.length > 1) {
                    // A value such as "100,12" shows as 100, the extension label, then 12. Parts
                    // after a second comma are not shown.
                    String phone_number = arrayPhones[0];
                    String extension_number = arrayPhones[1];
                    callItemText = phone_number + " " + context.getString(R.string.extension_number) + " " + extension_number;
                } else {
                    // Without a comma, the whole phone string is shown as the value.
                    callItemText = arrayPhones[0];
                }

                addParam(new ParamItem(context.getString(R.string.order_call_client), callItemText, callClientClick, R.drawable.call));
            }
        }
		
		// дата и время подачи
		String filing_date = order.GetFilingDate();

		if(!filing_date.equals(""))
			addParam(context.getString(R.string.order_filing_date), filing_date);

		// точки маршрута
		String route[] = order.route.toStringArray();
		// Index 0 is the pickup and later points are destinations. Destinations are numbered
		// "(1)", "(2)" and so on only when there are more than two points, so a two-point route
		// shows one unnumbered destination.
		for(int i=0; i<order.route.getLength(); i++) {
			if(i == 0) {
				addParam(context.getString(R.string.order_where_from), route[i]);
			}else{
				String where_to_index = "";
				if(order.route.getLength() > 2) where_to_index = " (" + String.valueOf(i) + ")";
				addParam(context.getString(R.string.order_where_to) + where_to_index, route[i]);
			}
		}

		// тариф
		String rate = "";
		// The rate row is added only when the order has a rate object and its text form is not
		// empty.
		if(order.rate != null)
			rate = order.toStringRate();
		if(!rate.equals(""))
			addParam(context.getString(R.string.rate), rate);
		
		
		// примерный пробег
		if(order.approx_distance != 0 || order.approx_time != 0) {
			String value = "";
			// Distance is divided by 1000 for km and time by 60 for minutes, so 12500 and 900
			// become 12.5 and 15 before formatFloat. Either part is left out when it is zero.
			if(order.approx_distance != 0)
				value = "~ " + String.valueOf(ApiRenrarex.formatFloat(order.approx_distance / 1000f, 1)) + " " + context.getString(R.string.km) + " ";
			if(order.approx_time != 0)
				value += "~ " + String.valueOf(ApiRenrarex.formatFloat(order.approx_time / 60f, 1)) + " " + context.getString(R.string.minute);
			
			addParam(context.getString(R.string.app_probeg), value);
		}

		// опции
		String options = order.toStringOptions();
		if(!options.equals(""))
			addParam(context.getString(R.string.options), options);

		// комментарий
		String comment = order.comment;
		if(!comment.equals(""))
			addParam(context.getString(R.string.order_comment), comment);
		
		// продавец
		if(!order.seller.equals("") && order.status.equals(Order.STATUS_ORDER_EXCHANGE)) {
			String text_seller = order.seller;
			if(!order.seller_tel.equals(""))
				text_seller += " (" + order.seller_tel + ")";
			addParam(context.getString(R.string.order_seller), text_seller);
		}
		
		// о клиенте
		if(order.tel_name.equals("") && order.client.equals(""))
			return;
			
		// Client and caller names are joined by ", " only when both are present. The method
		// returns early when both are empty, so this is always the final row.
		String text_about_client = "";

		text_about_client += order.client;
		if(!order.client.equals("") && !order.tel_name.equals(""))
			text_about_client += ", ";
		text_about_client += order.tel_name;
		
		addParam(context.getString(R.string.order_about_client), text_about_client);
    }
    
    /**
     * ParamItem is an inner, non-static class, so creating one requires an adapter instance.
     */
    public class ParamItem {
    	public String Name;
    	public String Value;
    	public View.OnClickListener listener;
    	public int iconRes;
    	 
    	/**
    	 * Rows built this way have no listener and iconRes 0, so they render without an icon and
    	 * are not clickable.
    	 */
    	public ParamItem(String name, String value) {
    		Name = name;
    		Value = value;
    	}
    	
    	 
    	public ParamItem(String name, String value, View.OnClickListener inListener, int inIconRes) {
    		Name = name;
    		Value = value;
    		listener = inListener;
    		iconRes = inIconRes;
    	}
    }
}
