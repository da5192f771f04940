/*
 * Merges the driver's own reserved orders (myOrders) and the reserve orders (resOrders) into one
 * displayed list (listOrders), own orders first, so that each order id shows only once. getView
 * fills each row from an Order and tags the row with the order id, and the row click listener
 * finds the order again by that tag. A reserve-status order opens the accept screen through
 * openOrder; any other status opens a menu dialog whose unreserve item calls the API on a worker
 * thread and then, on the handler, cancels the alarm, deletes the stored record and refreshes the
 * list. The setters and remove methods only rebuild listOrders, so callers must call
 * notifyDataSetChanged themselves.
 */
package Adapter;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import receivers.AlarmOrderReserved;

/**
 * Адаптер заказов резерва и заказов на борту
 */
public class AdapterReservOrder extends BaseAdapter {

	/**
	 * Used for inflating rows, reading resources, building dialogs, starting activities and
	 * sending the totals broadcast.
	 */
	private Context ctx;
	/**
	 * The displayed list, rebuilt only by setListOrders; getView, the click listener and the
	 * lookup methods all index into it.
	 */
	private ArrayList<Order> listOrders = new ArrayList<Order>();
	/**
	 * The last menu dialog shown, kept so DismissDialog can close it.
	 */
	private AlertDialog alert;
    private String order_to_show;
    /**
     * "1" turns the fourth menu item into a call action; it is read once in the constructor, so a
     * changed setting only affects adapters created afterwards.
     */
    private String allow_call_client = "0";
    /**
     * Passed unchanged to ActivityOrder2Accepted.startIntent when a reserve order is opened.
     */
    private boolean flag_run_order;

    /**
     * Bound to the looper of the thread that builds the adapter; removeRecordReserveOrder posts
     * its dialog, list and toast work here.
     */
    private Handler handler;
    private DbAdapterSetting pref_db;
    /**
     * Own reserved orders; setResOrders and setMyOrders remove their ids from resOrders.
     */
    private ArrayList<Order> myOrders = new ArrayList<Order>();
    private ArrayList<Order> resOrders = new ArrayList<Order>();

    private ApiRenrarex renrarex;

	public AdapterReservOrder(Context ctx, boolean flag_run_order) {
		this.ctx = ctx;
        this.handler = new Handler();
        this.pref_db = DbAdapterSetting.getInstance(ctx);
        this.allow_call_client = pref_db.getString("order_call_client", "0");
        this.order_to_show = this.pref_db.getString("order_to_show", "0");
        this.renrarex = new ApiRenrarex();
        this.renrarex.init(ctx);

        this.flag_run_order = flag_run_order;
	}


	/**
	 * Same value as getCount.
	 */
	public int getTotal() {
		return listOrders.size();
	}

	@Override
	public int getCount() {
		return listOrders.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Placeholder only; both branches below replace it.
		View v = new View(ctx);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.item_parking_free_orders, null);
		} else {
			v = convertView;
		}

		ImageView image = (ImageView) v.findViewById(R.id.imageViewOrderType);
		TextView textAddress = (TextView) v.findViewById(R.id.textViewFreeOrdersAddress);
		TextView textCost = (TextView) v.findViewById(R.id.textViewFreeOrdersCost);
		TextView view = (TextView) v.findViewById(R.id.textViewAppDistance);
		TextView textTime = (TextView) v.findViewById(R.id.textViewAppTime);
		TextView textSeller = (TextView) v.findViewById(R.id.textSeller);
        FrameLayout llTypeTariffLayout = (FrameLayout) v.findViewById(R.id.llTypeLayout);
        TextView tvNameType = (TextView) v.findViewById(R.id.tvNameType);
        TextView tvDateBadge = (TextView) v.findViewById(R.id.textViewDateOrder);
        ImageView ivPayType = (ImageView) v.findViewById(R.id.ivPayType);

		// An out-of-range position returns the view without binding, so a recycled row would keep
		// its old contents.
		if (position >= 0 & position < listOrders.size()) {
			Order order = listOrders.get(position);

			image.setImageResource(order.getIcon());
			// A fresh listener is attached on each bind; it identifies the order through the tag
			// set at the end of this block.
			v.setOnClickListener(new OnClickListenerFreeOrder());

            // The tariff badge is shown only when shortFirstLetter is non-empty; its color string
            // must be one Color.parseColor accepts, or it throws IllegalArgumentException.
            if (!order.rate.shortFirstLetter.equals("")) {
                int color;
                color = Color.parseColor(order.rate.color);
                ExAdapterOrders.setGradientColors(llTypeTariffLayout, color);

                tvNameType.setText(order.rate.shortFirstLetter);
                llTypeTariffLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                llTypeTariffLayout.setVisibility(View.GONE);
            }

			textAddress.setText(order.route.toString());
			textCost.setText(order.toStringRate());

			// "0" means the order has no filing time, so the countdown is cleared and the date
			// badge hidden.
			if (order.date_filing.equals("0")) {
				textTime.setText("");
                tvDateBadge.setVisibility(View.GONE);
			} else {
				// date_filing is in Unix seconds; the difference is cut to whole minutes, e.g. 185
				// minutes ahead gives hour 3 and minute 5.
				long delta_minute = (Long.valueOf(order.date_filing) - System
						.currentTimeMillis() / 1000) / 60;
				int hour = (int) delta_minute / 60;
				int minute = Math.abs((int) delta_minute % 60);

				// The countdown is shown only when more than 4 minutes remain. Past or imminent
				// times clear textTime.
				if (delta_minute > 4) {
					String t;
					if (hour == 0) {
						t = String.format("%d " + ctx.getString(R.string.minute),minute);
					} else {

						// Under a day the text shows hours and zero-padded minutes; otherwise days
						// and leftover hours, e.g. 1500 minutes gives hour 25, shown as 1 day 01
						// hour.
						if (hour <24){
							t = String.format("%d " + ctx.getString(R.string.hour) + " %02d "+ ctx.getString(R.string.minute),hour, minute);
						}else{

							//формирование строки с днями и часами оставшимися до заказа
							t=String.format("%d "+ctx.getString(R.string.day)+" %02d "+ctx.getString(R.string.hour),hour/24,Math.abs(hour%24));

						}


					}

					textTime.setText(t);
				} else {
					textTime.setText("");
				}

                // The part after the last space, or the whole string when there is no space, is
                // bolded inside the date badge.
                String dateHhMm = order.GetFilingDate().substring(order.GetFilingDate().lastIndexOf(' ') + 1);

                tvDateBadge.setText(order.GetFilingDate());
                ExAdapterOrders.setBoldSubString(tvDateBadge, order.GetFilingDate(), dateHhMm);
                tvDateBadge.setVisibility(View.VISIBLE);
			}

			// The seller line appears only for exchange-status orders with a seller; the phone is
			// added in parentheses when present.
			if (order.seller.equals("") == false
					&& order.status.equals(Order.STATUS_ORDER_EXCHANGE)) {
				String text_seller = order.seller;

				if (order.seller_tel.equals("") == false) {
					text_seller = text_seller + " (" + order.seller_tel + ")";
				}

				textSeller.setText(text_seller);
				textSeller.setVisibility(View.VISIBLE);
			} else {
				textSeller.setVisibility(View.GONE);
			}

            // The cashless icon is shown only for a non-empty pay-type text and pay_type 1, 2 or
            // 3, all of which use the same drawable.
            if (!order.toStringPayType().equals(""))
            {
                int orderPayType = order.pay_type;
                if (orderPayType == 1 ||
                        orderPayType == 3 ||
                        orderPayType == 2) {

                    ivPayType.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.ic_order_beznal));
                    ivPayType.setVisibility(View.VISIBLE);
                }
                else {
                    ivPayType.setVisibility(View.GONE);
                }
            }
            else
            {
                ivPayType.setVisibility(View.GONE);
            }


			// The Integer id stored here is read back by OnClickListenerFreeOrder through toString
			// and Integer.valueOf.
			v.setTag(order.id);
		}

		return v;
	}

	/**
	 * The menu positions map to details, tariff, unreserve and call. The string array must have at
	 * least four items. When calling is allowed, client_phone is split on commas, and a value like
	 * "number,ext" puts the extension into the label. A null order shows nothing.
	 */
	public void openMyReservDialog(final Order order) {
		if (order != null) {
			String[] itemsAlertMenu = ctx.getResources().getStringArray(R.array.list_order_myreserv);

			if (allow_call_client.equals("1")) {
				String[] arrayPhones = order.client_phone.split(",");


				if (arrayPhones.length > 1) {
					String phone_number = arrayPhones[0];
					String extension_number = arrayPhones[1];
					itemsAlertMenu[3] = ctx.getString(R.string.order_call_client) + " " + phone_number + " "
							+ ctx.getString(R.string.extension_number) + " " + extension_number;
				} else {
					itemsAlertMenu[3] = ctx.getString(R.string.order_call_client) + " " + arrayPhones[0];
				}
			}

			AlertDialog.Builder builderAlert = new AlertDialog.Builder(ctx);
			builderAlert.setTitle(ctx.getString(R.string.order_number) + String.valueOf(order.id));
			builderAlert.setItems(itemsAlertMenu,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							switch (item) {
							case 0:
								Dialogs.showDialogOrder(ctx, order);
								break;

							case 1:
                                Dialogs.showDialogRate(ctx, order.rate);
								break;

							case 2:
								removeRecordReserveOrder(order.id);
								break;

							case 3:
								// With calling disabled, the fourth item keeps its label from the
								// array and only shows the deny toast.
								if (allow_call_client.equals("1")) {
									// The full unsplit client_phone string, extension part
									// included, goes into the tel: URI.
									callClient(order.client_phone);
								} else {
									Toast.makeText(ctx, R.string.error_deny, Toast.LENGTH_LONG).show();
								}
								break;

							default:
								break;
							}
						}
					});

			alert = builderAlert.create();
			alert.show();
		}
	}

	/**
	 * ACTION_CALL needs the CALL_PHONE permission; without it startActivity throws
	 * SecurityException, which the general catch only logs.
	 */
	private void callClient(String phone_number) {

		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phone_number));
			ctx.startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Own orders come first, then reserve orders; both sources are left untouched.
	 */
	private void setListOrders() {
		listOrders.clear();
		listOrders.addAll(myOrders);
		listOrders.addAll(resOrders);
	}

	/**
	 * After copying, every reserve order whose id matches an own order is dropped. On removal r is
	 * not advanced, because the next element shifts into index r.
	 */
	public void setResOrders(ArrayList<Order> orders) {
		resOrders.clear();
		resOrders.addAll(orders);

		for (int m = 0; m < myOrders.size(); m++) {
			Order my_order = myOrders.get(m);

			int r = 0;
			while (r < resOrders.size()) {
				Order res_order = resOrders.get(r);

				if (res_order.id == my_order.id) {
					resOrders.remove(r);
					continue;
				}
				r++;
			}
		}
		setListOrders();
	}

	/**
	 * Replaces the own orders and then removes their ids from the current reserve list, so the
	 * dedup holds whichever setter runs last.
	 */
	public void setMyOrders(ArrayList<Order> orders) {
		myOrders.clear();
		myOrders.addAll(orders);

		for (int m = 0; m < myOrders.size(); m++) {
			Order my_order = myOrders.get(m);

			int r = 0;
			while (r < resOrders.size()) {
				Order res_order = resOrders.get(r);

				if (res_order.id == my_order.id) {
					resOrders.remove(r);
					continue;
				}
				r++;
			}
		}
		setListOrders();
	}

	/**
	 * Linear search by numeric id; null when absent.
	 */
	public Order getOrderFromList(int id_order) {
		Order order;

		for (int i = 0; i < listOrders.size(); i++) {
			order = listOrders.get(i);
			if (order.id == id_order) {
				return order;
			}
		}
		return null;
	}


	/**
	 * Compares the string id with each order id and returns that order's stored JSON freshly
	 * parsed. Returns null for a null id, no match, or a parse failure.
	 */
	public JSONObject getOrderFromArray(String id_order) {
		String id;
		JSONObject object = null;
		Order order;

		if (id_order != null) {
			for (int i = 0; i < listOrders.size(); i++) {
				order = listOrders.get(i);
				id = String.valueOf(order.id);

				if (id_order.equals(id)) {
					try {
						return new JSONObject(order.json_string_order);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return object;
	}

	/**
	 * The data must contain a "rate" object; otherwise the JSONException is logged and no screen
	 * opens. The whole order JSON and the rate JSON go to the activity as strings.
	 */
	public void openOrder(JSONObject data) {

        JSONObject order_obj = data;
        try {


            JSONObject rate_obj = data.getJSONObject("rate");

            if (order_obj != null & rate_obj != null) {
                ActivityOrder2Accepted.startIntent(ctx, order_obj.toString(), rate_obj.toString(), flag_run_order);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	public void  DismissDialog() {
		if(alert!=null){
			alert.dismiss();
		}
	}

    /**
     * The progress dialog is shown on the calling thread and the API call runs on a new thread.
     * API codes 1, -1 and -2 all count as a successful unreserve; anything else, or no code, shows
     * a connection error.
     */
    private void removeRecordReserveOrder(final int id_order) {
        try {
            Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.wait));

            new Thread(new Runnable() {

                public void run() {
                    final Bundle result = renrarex.UnReservOrder(id_order);

                    handler.post(new Runnable() {
                        public void run() {
                            boolean success = false;

                            if (
                                result != null &&
                                result.containsKey("code") &&
                                (result.getInt("code") == 1 ||
                                result.getInt("code") == -1 ||
                                result.getInt("code") == -2)) {

                                success = true;
                            }

                            if (success) {
                                DbAdapterOrder dbHelper = DbAdapterOrder.getInstance(ctx);
                                // The stored order and rate JSON are read before the row is
                                // deleted, because cancelAlarm needs them to match the scheduled
                                // alarm.
                                Cursor cursor = dbHelper.fetchOrder(id_order);

                                if (cursor.moveToFirst()) {
                                    String data_order = cursor.getString(cursor
                                            .getColumnIndex("obj_order"));
                                    String data_order_rate = cursor.getString(cursor
                                            .getColumnIndex("obj_rate"));

                                    AlarmOrderReserved.cancelAlarm(ctx, data_order, data_order_rate);
                                }

                                cursor.close();
                                dbHelper.deleteOrderReserved(id_order);


                                // Drops the order from the own list and rebuilds listOrders;
                                // notifying here is what redraws the list.
                                removeMyOrder(id_order);
                                AdapterReservOrder.this.notifyDataSetChanged();

                                // A broadcast with this action lets other screens refresh their
                                // order totals.
                                Intent intent = new Intent(
                                        "ru.renrarex.renrarexTaxi.FragmentOrders.UpdateTotals");
                                ctx.sendBroadcast(intent);
                            } else {
                                Toast.makeText(ctx,
                                        ctx.getString(R.string.error_connection),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    Dialogs.dismissProgressDialog(ctx);

                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Removes only the first match and rebuilds listOrders without notifying; returns true even
	 * when no order matched.
	 */
	public boolean removeMyOrder (int order_id) {
		Order order;

		for (int i = 0; i < myOrders.size(); i++) {
			order = myOrders.get(i);
			if (order.id == order_id) {
				myOrders.remove(i);
				break;
			}
		}

		setListOrders();

		return true;
	}

	/**
	 * Moves the matching reserve order to the front of the own list with status
	 * STATUS_ORDER_MYRESERV. Returns true only when it was found. Callers must notify afterwards.
	 */
	public boolean removeResOrder (int order_id) {
		Order order;
		boolean result = false;

		for (int i = 0; i < resOrders.size(); i++) {
			order = resOrders.get(i);
			if (order.id == order_id) {
				resOrders.remove(i);
				order.status = Order.STATUS_ORDER_MYRESERV;
				myOrders.add(0, order);
				result = true;
				break;
			}
		}

		setListOrders();

		return result;
	}

	/**
	 * Finds the order by the row tag and stops at the first match: a reserve-status order is
	 * parsed from its stored JSON and opened, any other status gets the menu dialog.
	 */
	public class OnClickListenerFreeOrder implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Order order;
			String id_order = v.getTag().toString();

			for (int i = 0; i < listOrders.size(); i++) {
				order = listOrders.get(i);
				if (order != null && order.id == Integer.valueOf(id_order)) {
					if (order.status.equals(Order.STATUS_ORDER_RESERV)) {
						try {
							JSONObject data_order = new JSONObject(order.json_string_order);
							openOrder(data_order);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						openMyReservDialog(order);
					}
					break;
				}
			}
		}
	}
}
