/*
 * Binds a JSON array of profile options to list rows, each with a title and a toggle, and sends
 * each toggle the user presses to the server. getView reads each object's name, value, allow and
 * id, dims the title by the allow flag and theme, and stores the option id as the toggle's view id
 * and the row position as its tag. onCheckedChanged reads those back and takes one of three paths:
 * it reverts the toggle when allow is "0" or there is no connection, and otherwise it calls
 * updateOption on a worker thread. On success, the value is written into json, isCheckedByPosition
 * and a cached profile string kept in DbAdapterSetting under a key built from the taxi code and
 * driver login.
 */
package Adapter;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Connectivity;
import Tools.Dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterProfileOptions extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private Context context;
	public JSONArray json;
	private LayoutInflater mLayoutInflater;
	private ViewHolder holder;
	private View rowView;
	private Handler handler = new Handler();
	private ApiRenrarex renrarex;
	private DbAdapterSetting pref_db;
	/**
	 * Sized once from the array passed to the constructor, so it is indexed by the same positions
	 * as json.
	 */
	boolean[] isCheckedByPosition;
	private String code_taxi, login_driver, cache_profie;
	private boolean isThemeDark = false;

	public AdapterProfileOptions(Context context, JSONArray json) {
		this.context = context;
		this.json = json;

		mLayoutInflater = ((Activity) this.context).getLayoutInflater();

		renrarex = new ApiRenrarex();
		renrarex.init(this.context);

		isCheckedByPosition = new boolean[json.length()];

		pref_db = DbAdapterSetting.getInstance(this.context);
		code_taxi = pref_db._getString("code", "");
		login_driver = pref_db._getString("login", "");

		// Cached profile JSON that saveOption rewrites, with "0" when nothing is stored yet.
		cache_profie = pref_db.getString("temp_profile_" + code_taxi + "_" + login_driver, "0");
		
		isThemeDark = isThemeDark(context);
	}

	@Override
	public int getCount() {
		return json == null ? 0 : json.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		rowView = convertView;

		// Inflates a row and its holder only when there is no recycled view; a recycled row reuses
		// the holder stored in its tag.
		if (rowView == null) {
			rowView = mLayoutInflater.inflate(R.layout.fragment_profile_options_item, parent, false);

			holder = new ViewHolder();

			holder.titleOption = (TextView) rowView.findViewById(R.id.textView1);
			holder.switchOption = (ToggleButton) rowView.findViewById(R.id.toggleButton1);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		if (json == null || json.length() == 0) {
			return rowView;
		}
		try {
			JSONObject object = json.getJSONObject(position);

			String name = object.getString("name");
			String value = object.getString("value");
			// Options without an "allow" key keep whatever text colour the row already had; "0"
			// gives a muted grey and any other value full contrast for the theme.
			if(object.has("allow")){
				if (object.getString("allow").equals("0")) {
					if(isThemeDark)
						holder.titleOption.setTextColor(Color.DKGRAY);
					else
						holder.titleOption.setTextColor(Color.LTGRAY);
				} else {
					if(isThemeDark)
						holder.titleOption.setTextColor(Color.WHITE);
					else
						holder.titleOption.setTextColor(Color.BLACK);
				}
			}
			
			String id = object.getString("id");
			holder.titleOption.setText(name);

			// Only the exact string "1" counts as on; "0", "true" or anything else shows the
			// toggle off.
			if (value.equals("1")) {
				holder.switchOption.setChecked(true);
				isCheckedByPosition[position] = true;
			} else {
				holder.switchOption.setChecked(false);
				isCheckedByPosition[position] = false;
			}

			holder.switchOption.setChecked(isCheckedByPosition[position]);
			// The option id must parse as an integer, because it becomes the view id that
			// updateOption later sends as the option key.
			holder.switchOption.setId(Integer.parseInt(id));
			holder.switchOption.setTag(position);
			// On a recycled row the earlier setChecked calls run while the old listener is still
			// attached, but the toggle is not pressed then, so onCheckedChanged ignores them.
			holder.switchOption.setOnCheckedChangeListener(AdapterProfileOptions.this);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return rowView;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		String allow = getAllowOption(json, (Integer) buttonView.getTag());
		final int position = (Integer) buttonView.getTag();

		// Each branch requires isPressed, so only a user press reaches the server, not
		// programmatic setChecked calls.
		if (buttonView.isPressed() && allow != null && allow.equals("0")) {
			// Flipping the toggle back undoes the user's change, since a disabled option must keep
			// its current value.
			if (buttonView.isChecked())
				buttonView.setChecked(false);
			else
				buttonView.setChecked(true);

			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getString(R.string.option_disabled), Toast.LENGTH_SHORT)
							.show();
				}
			});
		} else if (buttonView.isPressed() && Connectivity.isConnected(context)) {
			// Disabling the toggle keeps it from being pressed again until the request finishes on
			// either path.
			buttonView.setEnabled(false);
			Dialogs.showProgressDialog(context, "", context.getString(R.string.wait));
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on the worker thread because setProfileSettings talks to the server.
					boolean success = updateOption(buttonView.getId(), isChecked);

					if (!success) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// On failure the toggle is flipped back to its state before the
								// press and re-enabled.
								if (buttonView.isChecked())
									buttonView.setChecked(false);
								else
									buttonView.setChecked(true);
								buttonView.setEnabled(true);
								Toast.makeText(context, context.getString(R.string.error_connection),
										Toast.LENGTH_SHORT).show();
							}
						});
						Dialogs.dismissProgressDialog(context);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								buttonView.setEnabled(true);
								try {
									// Writing the new value into json keeps getView from restoring
									// the old state when this row is redrawn.
									json.getJSONObject(position).put("value", isChecked ? "1" : "0");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						isCheckedByPosition[position] = isChecked;
						saveOption(buttonView.getId(), isChecked);
						Dialogs.dismissProgressDialog(context);
					}
				}
			}).start();

		} else if (buttonView.isPressed() && !Connectivity.isConnected(context)) {
			if (buttonView.isChecked())
				buttonView.setChecked(false);
			else
				buttonView.setChecked(true);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	/**
	 * Returns the "allow" string for a row, or null when the key is absent or the position is not
	 * in the array; a null result lets the press go through.
	 */
	private String getAllowOption(JSONArray json, int position) {
		String s = null;
		try {
			JSONObject object = json.getJSONObject(position);

			if (object.has("allow")) {
				s = object.getString("allow");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Sends one option change and reports whether the server accepted it; true becomes "1" and
	 * false "0".
	 */
	protected boolean updateOption(int id, boolean value) {
		String s = value ? "1" : "0";
		return renrarex.setProfileSettings(generateJson(String.valueOf(id), s));
	}

	/**
	 * Wraps a single option in an "options" object; for example id "5" and value "1" give
	 * {"options":{"5":"1"}}.
	 */
	protected JSONObject generateJson(String id, String value) {
		JSONObject object = new JSONObject();
		JSONObject innerObject = new JSONObject();
		try {
			innerObject.put(id, value);
			object.put("options", innerObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Rebuilds the cached profile with one option's value replaced, and copies the "profile" part
	 * and every other option unchanged.
	 */
	private void saveOption(int id_option, boolean value) {
		JSONArray new_option_array;
		JSONObject new_option_data, new_option_object;

		new_option_array = new JSONArray();
		new_option_data = new JSONObject();

		try {
			// If the cache does not parse as an object with "options" and "profile", as with the
			// default "0", the catch writes the old string back and nothing changes.
			JSONObject response = new JSONObject(cache_profie);
			JSONArray optionsArray = response.getJSONArray("options");
			JSONObject profile_object = response.getJSONObject("profile");

			for (int i = 0; i < optionsArray.length(); i++) {
				JSONObject option_json = optionsArray.getJSONObject(i);

				String id_option_from_json = option_json.getString("id");
				String name = option_json.getString("name");
				String allow = option_json.optString("allow", null);
				option_json.getString("value");
				String param = option_json.getString("param");

				// Ids are compared as strings, so the int view id is converted before matching.
				if (id_option_from_json.equals(String.valueOf(id_option))) {
					new_option_object = new JSONObject();
					new_option_object.put("id", id_option);
					new_option_object.put("name", name);
					new_option_object.put("allow", allow);
					new_option_object.put("value", value ? "1" : "0");
					new_option_object.put("param", param);
					new_option_array.put(new_option_object);
				} else {
					new_option_array.put(option_json);
				}
			}
			new_option_data.put("options", new_option_array);
			new_option_data.put("profile", profile_object);

			pref_db.put("temp_profile_" + code_taxi + "_" + login_driver, new_option_data.toString());
			cache_profie = new_option_data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			pref_db.put("temp_profile_" + code_taxi + "_" + login_driver, cache_profie);
		}
	}


	/**
	 * Defaults to dark when no "Theme" preference is set; "AppThemeLight" or any other stored name
	 * gives false.
	 */
	public static boolean isThemeDark(Context context) {
		boolean isThemeDark = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String theme = prefs.getString("Theme", "AppThemeDark");
		if (theme != null) {
			if (theme.equals("AppThemeDark"))
				isThemeDark = true;
			else if (theme.equals("AppThemeLight"))
				isThemeDark = false;
		}
		return isThemeDark;
	}
	

	/**
	 * Caches the two row views so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView titleOption;
		ToggleButton switchOption;
	}
}
