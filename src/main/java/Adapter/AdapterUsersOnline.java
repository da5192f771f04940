/*
 * Lists online users from a JSONArray in which each object carries a name under "n" and a group
 * under "g". The group picks the row icon, and rows reuse their views through a ViewHolder.
 */
package Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Адаптер списка онлайн диспетчеров и водителей
 */
public class AdapterUsersOnline extends BaseAdapter {
    private JSONArray users;
    private Context context;

    public AdapterUsersOnline(Context context, JSONArray users) {
        this.users = users;
        this.context = context;
    }


    @Override
    public int getCount() {
        return users.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the JSONObject at the position, or null when the lookup throws.
        try {
            return users.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

            // Only a new view is inflated and its children looked up; recycled views get their
            // holder back from the tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.adapter_user_online, null);
                holder = new ViewHolder();
                holder.textName = (TextView) view.findViewById(R.id.textName);
                holder.imageGroup = (ImageView) view.findViewById(R.id.imageGroup);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
        try {
            // Both keys must be present; a missing key is logged and the recycled row keeps its
            // previous name and icon.
            String user_n = users.getJSONObject(position).getString("n");
            String user_g = users.getJSONObject(position).getString("g");

            holder.textName.setText(user_n );

            // "sd", "dispatchers" and "administrators" share the dispatcher icon, "driver" gets
            // the driver icon, and any other group falls back to the launcher icon.
            if (user_g.equals("sd")) {
                holder.imageGroup.setImageResource(R.drawable.group_dispatchers);
            }
            else if (user_g.equals("dispatchers")) {
                holder.imageGroup.setImageResource(R.drawable.group_dispatchers);
            }
            else if (user_g.equals("driver")) {
                holder.imageGroup.setImageResource(R.drawable.group_drivers);
            }
            else if (user_g.equals("administrators")) {
                holder.imageGroup.setImageResource(R.drawable.group_dispatchers);
            }
            else {
                holder.imageGroup.setImageResource(R.drawable.ic_launcher);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    static class ViewHolder {
        public TextView textName;
        public ImageView imageGroup;
    }
}
