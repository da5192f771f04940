package fragments;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.CameraHelper;
import Tools.Connectivity;
import Tools.ErrorReporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrarex.renrarexTaxi.NewsActivity;
import com.renrarex.renrarexTaxi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver profile screen. It fills text fields from the "profile" argument JSON, shows an
 * unread-news bar, lets the driver edit two phone numbers and replace the photo. The status label
 * comes from the "switch" setting, not from the profile JSON.
 */
public class FragmentProfileDriver extends Fragment implements View.OnClickListener {

    // классы для хранения данных
    private ApiRenrarex renrarex; // класс для работы с сервером
    private Context ctx; // текущий контекст
    private DbAdapterSetting pref_db; // для хранения настроек
    private CameraHelper cameraHelper; // для работы с камерой и фото

    // ui-элементы
    private LinearLayout llWorkPhone;
    private LinearLayout llPersonalPhone;
    private LinearLayout llEditPhoto;
    private ImageView ivPhotoDriver;

    // элементы для вывода текстовых данных
    private TextView tvWorkPhone;
    private TextView tvPersonalPhone;
    private TextView tvName;
    private TextView tvAuto;
    private TextView tvShift;
    private TextView tvLicense;
    private TextView tvStatus;

    // Элементы для уведомления о новых новостях
    private LinearLayout llNews;
    private TextView tvCountNews;

    // Строка, которая хранить все полученные данные об профиле водителя
    // необходима для восстановления состояния приложения,
    // при принудительном уничтожении ядрой Android
    private String restoreString = "";

    // переменная для хранения статуса водителя
    private String status = "0";

    private JSONArray news = new JSONArray();

    private Handler handler;
    private String code_taxi;
    private String login_driver;

    // массив удаленных новостей
    private JSONArray news_deleted = new JSONArray();

    // Приемник для обновления уведомления о новостях
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();

            // This action string is also the one passed to the filter in onCreateView, so the two
            // must match exactly. A count of zero or less hides the news bar.
            if ("\u0441om.renrarexTaxi.NewsActivity".equals(action)) {
                int count = data.getInt("count");
                if (count > 0) {
                    tvCountNews.setText(ctx.getText(R.string.unread_count_news) + " " + String.valueOf(count));
                    llNews.setVisibility(View.VISIBLE);
                } else {
                    llNews.setVisibility(View.GONE); // скрываем уведомление о новостях
                }
            } else if ("NEW_NEWS_ACTION".equals(action)) {
                // Another part of the app announces that new news arrived, so the list is fetched
                // again and the counter recalculated.
                updateNewsFromServer();
            }
        }
    };

    /**
     * The three strings are stored as arguments so they survive fragment recreation. initUi reads
     * "profile" and "news" from there; "status" is stored but the status shown is read from
     * settings.
     */
    public static Fragment newInstance(String json_profile_driver, String status, String news) {
        FragmentProfileDriver f = new FragmentProfileDriver();

        Bundle b = new Bundle();
        b.putString("profile", json_profile_driver);
        b.putString("status", status);
        b.putString("news", news);
        f.setArguments(b);
        return f;
    }

    // при возобновлении фрагмента пробуем обновить новости
    @Override
    public void onResume() {
        super.onResume();
        updateNewsFromServer();
    }

    // создаем View попутно проинициализировав все элементы UI
    // и восстановив данные фрагмента, если они им были изменены
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_driver, container, false);
        ctx = getActivity();
        pref_db = DbAdapterSetting.getInstance(ctx);

        // onSaveInstanceState stores the original "profile" argument, so the restored string
        // matches what newInstance received.
        if (savedInstanceState != null) {
            // если есть сохраненные данные получаем их и сохраняем в переменную
            restoreString = savedInstanceState.getString("profile");
        }

        // The taxi code and login build the per-driver settings keys for the photo path and
        // deleted news, and go to CameraHelper.
        code_taxi = pref_db._getString("code", "");
        login_driver = pref_db._getString("login", "");

        // инициализируем класс для работы с фото
        cameraHelper = new CameraHelper(ctx, code_taxi, login_driver);

        handler = new Handler();

        renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        // This must be re-read on every view creation. initValues replaces status with the display
        // label, so an old value would never equal "1" again.
        status = pref_db.getString("switch", "0");
        initUi(view); // инициализируем UI-элементы и заполняем их данными

        // получаем уведомления от активити с новостями
        getActivity().registerReceiver(mReceiver, new IntentFilter("\u0441om.renrarexTaxi.NewsActivity"));
        // получаем уведомления об загрузки новых новостей
        getActivity().registerReceiver(mReceiver, new IntentFilter("NEW_NEWS_ACTION"));
        return view;
    }

    // При уничтожении View фрагмента отрубаем broadcast от новостного уведомления
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ctx is the activity that registered the receiver in onCreateView.
        ctx.unregisterReceiver(mReceiver);
    }

    // при сохранении данных помещаем в этот bundle фрагмента
    // то, что было передано ему, то есть ничего не меняем
    // потом при воссоздании фрагмента мы восстановим его, проинициализировав данными
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        Bundle b = this.getArguments();
        // Only the profile string is saved; news and status are taken from the arguments and
        // settings again on recreation.
        outstate.putString("profile", b.getString("profile"));
    }

    // Когда получаем уведомления с другой активити
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) { // если результат не 0, то есть если новое фото было получено
            if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) { // и код сосответствует заданному
                // The upload runs off the main thread. Results go back through handler, which was
                // created on the main thread in onCreateView.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // пытаемся отослать новое фото на сервер
                        boolean result = renrarex.uploadFile(cameraHelper.getSendPhoto());

                        if (!result) { // если возникла ошибка при отправке фото
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // The upload can outlast the fragment, so toasts are shown
                                    // only while it is still attached.
                                    if (isAdded()) {
                                        if (!Connectivity.isConnected(ctx)) {
                                            Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(ctx, ctx.getString(R.string.photo_failed_upload), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            });

                        } else { // если ошибок не возникло
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // то обновляем новое фото в ImageView
                                    cameraHelper.setPic(ivPhotoDriver);
                                }

                            });
                        }
                    }
                }).start();
            } else { // в иных случаях передаем обработку родителю
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // инициализируем все UI-элементы
    private void initUi(View v) {
        // Переменные для элементов "Рбочий и личный телефон"
        llWorkPhone = (LinearLayout) v.findViewById(R.id.llWorkPhone);
        llWorkPhone.setOnClickListener(this);
        llPersonalPhone = (LinearLayout) v.findViewById(R.id.llPersonalPhone);
        llPersonalPhone.setOnClickListener(this);
        tvWorkPhone = (TextView) v.findViewById(R.id.tvValueWorkPhone);
        tvPersonalPhone = (TextView) v.findViewById(R.id.tvValuePersonalPhone);

        // Переменные для элементов данных водителя
        tvName = (TextView) v.findViewById(R.id.tvNameValue);
        tvAuto = (TextView) v.findViewById(R.id.tvValueAuto);
        tvShift = (TextView) v.findViewById(R.id.tvValueSmena);
        tvLicense = (TextView) v.findViewById(R.id.tvValueLicese);
        tvStatus = (TextView) v.findViewById(R.id.textView3);

        // Переменые для элементов с фото
        llEditPhoto = (LinearLayout) v.findViewById(R.id.llEditPhoto);
        ivPhotoDriver = (ImageView) v.findViewById(R.id.ivPhotoDriver);

        // переменные для новых новостей
        llNews = (LinearLayout) v.findViewById(R.id.llNews);
        llNews.setOnClickListener(this);
        tvCountNews = (TextView) v.findViewById(R.id.tvCount);

        //  Вешаем обработчик на изменения информации о фото
        llEditPhoto.setOnClickListener(this);

        // Если фото не нуждается в обновлении, отображаем сохраненное на устройстве
        if (CameraHelper.needUpdatePhoto == false) {
            // When no refresh is needed, the path saved in settings is shown at once; otherwise
            // initValues deletes the local files and downloads the photo.
            updatePhoto();
        }

        // если в Bundle есть данные для отражения, отрисовываем их
        if (this.getArguments().containsKey("profile")) {
            initValues();
        }

        // если в Bundle есть данные для отражения новостей, отрисовываем их
        if (this.getArguments().containsKey("news")) {
            initValuesNews(getArguments().getString("news"));
        }
    }

    // инициализируем данные новостей в UI переданные Activity
    private void initValuesNews(String json_array_news) {
        // Null, empty, parse errors and an empty array never show a count. Unread count is total
        // news minus entries in the saved deleted list. For example, 5 news and 2 deleted show "…
        // 3", and 0 hides the bar.
        if (json_array_news == null) {
            llNews.setVisibility(View.GONE);
        } else if (json_array_news.equals("")) {
            llNews.setVisibility(View.GONE);
        } else {
            try {
                news = new JSONArray(json_array_news);
                if (news.length() < 1) {
                    llNews.setVisibility(View.GONE);
                } else {
                    // The key is per driver: "deleted_news_<code>_<login>". A missing value reads
                    // as an empty array.
                    news_deleted = new JSONArray(pref_db.getString("deleted_news_" + code_taxi + "_" + login_driver, "[]"));
                    if (news_deleted.length() < 0) {
                        tvCountNews.setText(ctx.getText(R.string.unread_count_news) + " " + String.valueOf(news.length()));
                    } else {
                        int count_news = news.length() - news_deleted.length();
                        if (count_news <= 0) {
                            llNews.setVisibility(View.GONE);
                        } else {
                            tvCountNews.setText(ctx.getText(R.string.unread_count_news) + " " + count_news);
                            llNews.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // инициализируем данные в UI полученные от Activity
    protected void initValues() {
        String profileFragmentString;

        // если переменная, для хранения сохраненных значений не пуста
        // значит, она хранит сохраненные данные и нужно отрисовать их
        if (restoreString != null && !restoreString.equals("")) {
            profileFragmentString = restoreString;
        } else {
            // если сохраненных значений нет, значит мы передали их из Bundle
            profileFragmentString = this.getArguments().getString("profile");
        }

        if (!profileFragmentString.equals("")) {
            try {
                JSONObject data = new JSONObject(profileFragmentString);

                // getString throws if any key is absent, so one missing field skips the rest of
                // the block, including the status label and photo.
                String name = data.getString("name");
                String auto = data.getString("auto");
                String shift = data.getString("shift");
                String license = data.getString("license");
                String tel = data.getString("tel");
                String tel2 = data.getString("tel2");
                final String driver_photo = data.getString("photo");

                // статус водителя 1 - работает, 0 - не работает
                if (status.equals("1")) {
                    status = ctx.getString(R.string.status_on);
                    tvStatus.setTextColor(Color.GREEN);
                } else {
                    status = ctx.getString(R.string.status_off);
                    tvStatus.setTextColor(Color.RED);
                }

                tvStatus.setText(status);

                // Empty values leave whatever text the layout already has.
                if (!name.equals("")) {
                    tvName.setText(name);
                }
                if (!auto.equals("")) {
                    tvAuto.setText(auto);
                }
                if (!shift.equals("")) {
                    tvShift.setText(shift);
                }
                if (!license.equals("")) {
                    tvLicense.setText(license);
                }
                if (!tel.equals("")) {
                    tvWorkPhone.setText(tel);
                }
                if (!tel2.equals("")) {
                    tvPersonalPhone.setText(tel2);
                }

                // если фото не сохранено на устройстве, пытаемся его загрузить
                // с сервера и сохранить
                if (CameraHelper.needUpdatePhoto == true) {
                    // удаляем все файлы перед тем как загрузить новые
                    cameraHelper.deleteFiles();

                    if (!driver_photo.equals("")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updatePhotoWithServer(driver_photo);
                            }
                        }).start();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // обработчик нажатий
    @Override
    public void onClick(View v) {
        if (v == llWorkPhone) {
            // "tel" and "tel2" are the profile keys sent to the server for work and personal
            // phone.
            enterPhoneDialog(ctx.getString(R.string.enter_phone), tvWorkPhone, "tel");
        }

        if (v == llPersonalPhone) {
            enterPhoneDialog(ctx.getString(R.string.enter_phone), tvPersonalPhone, "tel2");
        }

        if (v == llEditPhoto) {
            cameraHelper.init();
        }

        if (v == llNews) {
            try {
                // переадресуем на активити с новостями
                Intent intent = new Intent(ctx, NewsActivity.class);
                intent.putExtra("news", news.toString());
                intent.putExtra("news_deleted", news_deleted.toString());
                // NO_HISTORY keeps the news activity off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.error_default), Toast.LENGTH_SHORT).show();
                new ErrorReporting(getActivity()).sendToRenrarex("FragmentProfileDriver.onClick", e);
            }
        }
    }

    // вызов диалогового окна для ввода контактной информации
    private void enterPhoneDialog(String message, final TextView workTv, final String tel) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(message);
        final EditText phoneInput = new EditText(ctx);
        String currentText = workTv.getText().toString();
        // Only text starting with a digit is copied into the input, so placeholder text is not
        // offered for editing. The cursor is placed at the end.
        if (currentText.length() > 0 && Character.isDigit(currentText.charAt(0))) {
            phoneInput.setText(currentText);
        }
        final int pos = phoneInput.getText().toString().length();
        phoneInput.setSelection(pos);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        phoneInput.setLayoutParams(lp);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        alertDialog.setView(phoneInput);

        alertDialog.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String phone = phoneInput.getText().toString();
                // An empty entry shows a hint, and nothing is sent.
                if (phone.length() == 0) {
                    Toast.makeText(ctx, ctx.getString(R.string.enter_phone), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // пытаемся отослать новый номер на сервер
                        boolean result = renrarex.setProfileSettings(generateJson(tel, phone.trim()));

                        // если все прошло хорошо
                        if (result) {
                            // обновляем новый номер в UI
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    workTv.setText(phone.trim());
                                }
                            });
                        } else {
                            // если номер не сохранён, оставляем прежний и сообщаем об ошибке
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, ctx.getString(R.string.error_default), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        alertDialog.setNegativeButton(ctx.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog a = alertDialog.create();
        a.show();

    }

    // получаем новые новости с сервера при обновлении
    private void updateNewsFromServer() {
        // This expects {"d":{"items":[...]}}. A null response or another shape leaves the news UI
        // untouched. The request runs on a background thread and the UI is updated through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json_array_news = null;
                JSONObject json_news = renrarex.getNews();

                if (json_news != null) {
                    try {
                        json_array_news = json_news.getJSONObject("d").getJSONArray("items").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (json_array_news != null) {
                    final String loaded_news = json_array_news;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initValuesNews(loaded_news);
                        }
                    });
                }
            }
        }).start();
    }

    // обновление или загрузка фото с сервера в случае,
    // если фото нет на устройстве
    protected void updatePhotoWithServer(final String driver_photo) {

        File result;

        // The photo is shown only when the download produced a file.
        result = savePhotoFromUrlToDb(driver_photo);

        if (result != null) {
            updatePhoto();
        }
    }

    // обновляем фото в ImageView
    protected void updatePhoto() {

        // Posted to the handler because this is also called from the download thread. A stored
        // path of "0" means no photo, and the refresh flag is cleared only when a real path is
        // displayed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ivPhotoDriver != null) {
                    String path_photo = pref_db.getString("profile_photo_" + code_taxi + "_" + login_driver, "0");
                    if (!path_photo.equals("0")) {
                        ImageLoader.getInstance().displayImage(path_photo, ivPhotoDriver);
                        CameraHelper.needUpdatePhoto = false; // фото обновлено
                    }
                }
            }
        });
    }


    // сохраняем фото с сервера
    protected File savePhotoFromUrlToDb(String lUrl) {
        // Returns the written file, or null when the URL is malformed, an I/O error occurs, or no
        // file could be created.
        File file = null;

        try {
            URL mUrl = new URL(lUrl);
            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
            conn.connect();

            try {
                file = cameraHelper.createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (file != null) {
                FileOutputStream fileOutput = new FileOutputStream(file);

                InputStream inputStream = null;
                try {
                    inputStream = conn.getInputStream();

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // Copies 1024 bytes at a time; read returns -1 at end of stream, which ends the
                    // loop.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                } finally {
                    fileOutput.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    conn.disconnect();
                }
                // The flag is cleared only after the whole body was written and the stream closed.
                CameraHelper.needUpdatePhoto = false; // фото сохранено
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            file = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            file = null;
        }

        return file;
    }

    /**
     * Wraps one field in a "profile" object, for example key "tel2" and "555" give
     * {"profile":{"tel2":"555"}}.
     */
    protected JSONObject generateJson(String key, String tel) {
        JSONObject result = new JSONObject();
        JSONObject profile = new JSONObject();

        try {
            profile.put(key, tel);
            result.put("profile", profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
