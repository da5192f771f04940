/*
 * Shows news items and lets the driver hide them permanently. Hidden ids are stored as a JSON
 * array string in settings under a key made from the taxi code and login, so each account keeps
 * its own set. The constructor filters the incoming list against that stored set. The hide button
 * asks for confirmation, then adds the id, saves the set and removes the item. showNews replaces
 * the whole list and clears the stored set.
 */
package Adapter;

import Db.DbAdapterSetting;

import Models.News;

import Tools.Logs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;
import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<News> mNewsList = new ArrayList<News>();
    private Context context;
    private LayoutInflater mLayoutInflater;
    private News news;
    /**
     * Working copy of the hidden ids: isNewsDeleted reparses it from the stored string, and
     * deleteNewsInPrefs adds to it and writes it back.
     */
    private JSONArray deleted_news = new JSONArray();
    private DbAdapterSetting pref_db;
    private String code_taxi;
    private String login_driver;

    public NewsAdapter (Context context, ArrayList<News> newsList){

        this.context = context;
        this.mLayoutInflater = LayoutInflater.from(this.context);
        this.pref_db = DbAdapterSetting.getInstance(context);
        // Code and login together form the settings key for the hidden-id set.
        code_taxi = pref_db._getString("code", "");
        login_driver = pref_db._getString("login", "");

        // With nothing stored, the default "[]" hides nothing.
        String deleted_news_string = pref_db.getString("deleted_news_" + code_taxi + "_" + login_driver, "[]");
        Iterator<News> itr = newsList.iterator();

        while (itr.hasNext()) {
            News newsItem = itr.next();

            // If the stored string is not a JSON array, every call throws here and no item is
            // added.
            try {
                if (!isNewsDeleted(newsItem.getId(), deleted_news_string)) {
                    mNewsList.add(newsItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return mNewsList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView (int position, View convertView,  ViewGroup viewGroup){

        news = mNewsList.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.news_item_layout, null);
            holder = new ViewHolder();
            holder.newsTitleTv = (TextView) convertView.findViewById(R.id.textView12);
            holder.newsDescriptionTv = (TextView) convertView.findViewById(R.id.textView14);
            holder.dateTv = (TextView) convertView.findViewById(R.id.tvDate);
            holder.hideNewsButton = (Button) convertView.findViewById(R.id.hideNewsButton);
            // One listener, the adapter itself, serves every button; the tag set on each bind
            // tells which news item was pressed.
            holder.hideNewsButton.setOnClickListener(this);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind because recycled rows reuse the same button for a different item.
        holder.hideNewsButton.setTag(news.getId());
        holder.newsTitleTv.setText(news.getTitle());
        holder.newsDescriptionTv.setText(news.getDescription());
        holder.dateTv.setText(news.getDate());
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the boxed int id from getId.
        final int newsId = (Integer) view.getTag();
        allowToHideNewsDialog(context, context.getString(R.string.question_to_hide_news), newsId);
    }

    static class ViewHolder {
        public TextView newsTitleTv;
        public TextView newsDescriptionTv;
        public TextView dateTv;
        public Button hideNewsButton;

    }

    /**
     * Adds the id only if it is not already listed, then writes the whole array back every time. A
     * failure while scanning is only logged, and the id is still added.
     */
    private void deleteNewsInPrefs(int newsId) {
        boolean duplicated = false;

        try {
            for (int i = 0; i < deleted_news.length(); i++) {
                int deletedId = deleted_news.getInt(i);

                if (deletedId == newsId) {
                    duplicated = true;
                    break;
                }
            }
        }
        catch (JSONException e) {
            Logs.d(ApplicationRenrarex.TAG_DBG, "Can't detect news deleted duplicates");
        }

        if (!duplicated) {
            deleted_news.put(newsId);
        }

        pref_db.put("deleted_news_" + code_taxi + "_" + login_driver, deleted_news.toString());
    }

    /**
     * Replaces deleted_news with a parse of the given string on each call, then scans it linearly.
     */
    private boolean isNewsDeleted(int newsId, String deleted_news_string) throws JSONException{
        deleted_news = new JSONArray(deleted_news_string);

        for (int x =0; x < deleted_news.length(); x++){
            if (newsId == deleted_news.getInt(x)){

                return true;
            }
        }
        return false;
    }

    public void allowToHideNewsDialog(Context context, String message, final int newsId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteNewsInPrefs(newsId);

                        // Breaks right after the removal, because continuing the for-each over a
                        // modified ArrayList would throw ConcurrentModificationException.
                        for (News n : mNewsList) {

                            if (n.getId() == newsId) {
                                mNewsList.remove(n);
                                break;
                            }
                        }

                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing when old_news is empty. Otherwise it rebuilds the list from all_news, where
     * each object needs id, type, date, title and descr keys and the id must be a numeric string.
     * Objects missing a key are skipped. The stored hidden set is reset to "[]", so previously
     * hidden news appears again.
     */
    public void showNews (JSONArray old_news, JSONArray all_news) {

        if (old_news.length() >= 1) {
            mNewsList.clear();
            deleted_news = new JSONArray();

            for (int i = 0; i < all_news.length(); i++) {

                try {

                    JSONObject object = all_news.getJSONObject(i);

                    String id = object.getString("id"); //id новости
                    String type = object.getString("type"); //тип новости
                    String date = object.getString("date");//дата новости
                    String title = object.getString("title");//заголовок новости
                    String description = object.getString("descr");//текст новости

                    News news = new News(Integer.parseInt(id), title, description, type, date);
                    mNewsList.add(news);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            pref_db.put("deleted_news_" + code_taxi + "_" + login_driver, "[]");
            this.notifyDataSetChanged();
        }
    }
}
