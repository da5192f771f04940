/*
 * Edits one taxi rate as a list of editable parameters backed by a row of the rates table.
 * onCreate reads a row id from the intent: 0 starts a new rate, and a positive id loads that row's
 * name and serialized data into an OrderRate, with the row's type deciding whether items can be
 * edited. loadParams fills AdapterParams with one BaseParam per rate field. Tapping an item opens
 * that parameter's dialog, and confirming it calls save(), which copies every parameter value back
 * into the rate and inserts or updates the row. The go button saves, asks the rate list to close
 * through a broadcast, and starts the taximeter with the rate's data.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterRates;

import Models.OrderRate;

import Tools.ApiRenrarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Locale;

public class ActivityRate extends ActivityBase {
    public static final String LOG_TAG = "ActivityRate";
    /**
     * Intent extra with the rates-table row id: -1 (absent) closes the screen, 0 means a new
     * unsaved rate, and a positive value opens that existing row.
     */
    public static final String EXTRA_RATE_ROWID = "rate_rowid";

    private DbAdapterRates tableRates;
    /**
     * Only opened for an existing row in onCreate and kept until onDestroy closes it.
     */
    private Cursor cursorRate;

    /**
     * Model that save() fills from the parameter list and serializes with toData() for both the
     * database and the taximeter.
     */
    private OrderRate rate = new OrderRate(this);
    private ApiRenrarex renrarex = new ApiRenrarex();
    private Context context = this;
    /**
     * When false, list clicks open no dialogs; an existing row is editable only when its type
     * column is 0.
     */
    private boolean flagEditing = true;
    /**
     * Stays 0 until the first save inserts the row; save() then stores the returned id, so later
     * confirmations update that row instead of inserting another.
     */
    private int rowId = -1;

    private Button buttonGo;
    private ListView listParams;

    private AdapterParams adapterParams;
    private AlertDialog alertDialog;

    /**
     * Position of the free-amount parameter, whose label changes with calc_type; save() and
     * setParamCostFreeName reach it by index because a name lookup would depend on the current
     * label.
     */
    private int index_param_cost_free = -1;

    /**
     * Home closes without saving, while the save item goes through onBackPressed, so a new rate
     * still gets the save prompt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_save:
                onBackPressed();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        renrarex.init(context);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tableRates = DbAdapterRates.getInstance(context);

        rowId = getIntent().getIntExtra(EXTRA_RATE_ROWID, -1);
        // A missing extra leaves rowId at -1, which closes the screen.
        if (rowId == -1) finish();
        else if (rowId == 0) {
            rate.name = "";
            flagEditing = true;
        } else if (rowId > 0) {
            cursorRate = tableRates.fetchOnRowId(rowId);

            // The data column holds the serialized rate parsed by rate.init; the name column is
            // applied afterwards, so it wins over any name inside data.
            String data = cursorRate.getString(cursorRate.getColumnIndex("data"));
            int type = cursorRate.getInt(cursorRate.getColumnIndex("type"));
            rate.init(context, data);
            rate.name = cursorRate.getString(cursorRate.getColumnIndex("name"));
            flagEditing = type == 0;
        }

        // A calc_type of 0 is treated as 1, which makes setParamCostFreeName choose the distance
        // label.
        if (rate.calc_type == 0) rate.calc_type = 1;

        adapterParams = new AdapterParams(this);
        listParams = (ListView) findViewById(R.id.listParams);
        listParams.setAdapter(adapterParams);
        listParams.setOnItemClickListener(onListParamsItemClick);

        buttonGo = (Button) findViewById(R.id.buttonGo);
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // ActivityRates listens for this action and finishes itself, so the rate list is
                // closed once the taximeter starts.
                Intent intent = new Intent(ActivityRates.ACTION_FINISH_MYSELF);
                context.sendBroadcast(intent);
                ActivityTaxometrBort.startIntent(context, rate.toData().toString());
                finish();
            }
        });
        // A new rate gets no go button; it has no row yet.
        if (rowId == 0) buttonGo.setVisibility(View.GONE);

        // Runs after the adapter is attached to the list, so the parameters appear as soon as they
        // are added.
        loadParams();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // For a new rate, back asks whether to save instead of closing at once; existing rows
        // close normally because each confirmed edit was already saved.
        if (rowId == 0) showDialogSaveNew();
        else super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (cursorRate != null) cursorRate.close();
        super.onDestroy();
    }

    // ---------------------------------------------- адаптер параметрв ----------------------------------------------------
    public class AdapterParams extends BaseAdapter {
        /**
         * Holds the editable parameters in display order; each element paints its own row in
         * getView.
         */
        private final ArrayList<BaseParam> mParams = new ArrayList<BaseParam>();
        private final LayoutInflater mLayoutInflater;

        public AdapterParams(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Returns the index of the item just added, e.g. the sixth Add returns 5; loadParams keeps
         * this for the free-amount parameter.
         */
        public int Add(BaseParam item) {
            mParams.add(item);
            notifyDataSetChanged();
            return getCount() - 1;
        }

        public void Clear() {
            mParams.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mParams.size();
        }

        @Override
        public Object getItem(int position) {
            return mParams.get(position);
        }

        /**
         * Lets loadParams attach a listener to the item it has just added.
         */
        public Object getItemLast() {
            return mParams.get(getCount() - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Linear search on the display label that returns the first match or null; save() depends
         * on each label being unique and equal to the string resource passed in loadParams.
         */
        public Object getItemByName(String name) {
            for (int i = 0; i < mParams.size(); i++) {
                BaseParam param = mParams.get(i);
                if (param.Name.equals(name)) {
                    return mParams.get(i);
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled row views; the parameter overwrites both text views, so no stale
            // text remains from a previous row.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.adapter_rate_param, null);
            }
            BaseParam param = mParams.get(position);
            param.getView((TextView) convertView.findViewById(R.id.textName), (TextView) convertView.findViewById(R.id.textValue));
            return convertView;
        }

    }

    // ---------------------------------------------- Listener события элемента для параметра ----------------------------------
    public interface onParamClickListener extends EventListener {
        /**
         * Called after a dialog is confirmed; the activity's listener answers it by saving the
         * whole rate.
         */
        void onOk(BaseParam sender);

        void onCancel(BaseParam sender);
    }

    // ---------------------------------------------- Base параметра ----------------------------------------------------
    public abstract class BaseParam {
        /**
         * Serves as both the row label and the dialog title, and is the key for getItemByName.
         */
        protected String Name;
        protected boolean Changed = false;
        /**
         * Lets the anonymous dialog listeners pass the owning parameter to onOk, since their own
         * this is the listener.
         */
        protected BaseParam param = this;
        protected onParamClickListener paramClickListener = null;
        protected AlertDialog alertDialog;

        public void setListener(onParamClickListener oplistener) {
            paramClickListener = oplistener;
        }

        public boolean getChanged() {
            return Changed;
        }

        protected abstract void showDialog(Context context);

        protected abstract void getView(TextView textName, TextView textValue);
    }

    // ---------------------------------------------- Base параметра с Editbox ----------------------------------------------------
    public abstract class EditTextParam extends BaseParam {
        protected int inputType;

        protected abstract void setValue(EditText input);

        protected abstract String getValue();

        /**
         * OK hides the keyboard, parses the text through setValue, refreshes the list and notifies
         * the listener. Cancel, or the back key, only closes the dialog and leaves the value
         * unchanged.
         */
        @Override
        protected void showDialog(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Name);

            final EditText input = new EditText(context);
            input.setInputType(inputType);
            // Prefilled with the formatted current value and fully selected on focus, so typing
            // replaces it.
            input.setText(getValue());
            input.setSelectAllOnFocus(true);
            input.requestFocus();
            input.setSingleLine(true);
            builder.setView(input);

            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    setValue(input);
                    dialog.dismiss();
                    adapterParams.notifyDataSetChanged();
                    if (paramClickListener != null) paramClickListener.onOk(param);
                }
            });
            builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            alertDialog = builder.create();
            // Requests the keyboard together with the dialog, so input can start without tapping
            // the field.
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Touching outside does not close the dialog, so a change can't be lost by accident.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        @Override
        protected void getView(TextView textName, TextView textValue) {
            textName.setText(Name);
            textValue.setText(getValue());
        }
    }

    // ---------------------------------------------- Базовый параметр в виде строки --------------------------------------------------
    public class StringParam extends EditTextParam {
        private String Value;

        public StringParam(String name, String value) {
            Name = name;
            Value = value;
            inputType = InputType.TYPE_CLASS_TEXT;
        }

        protected String getValue() {
            return Value;
        }

        protected void setValue(EditText input) {
            Value = input.getText().toString();
        }
    }

    // ---------------------------------------------- child параметр целочисленного --------------------------------------------------
    public class IntegerParam extends EditTextParam {
        private int Value;

        public IntegerParam(String name, int value) {
            Name = name;
            Value = value;
            inputType = InputType.TYPE_CLASS_NUMBER;
        }

        protected String getValue() {
            return Integer.toString(Value);
        }

        /**
         * Trimmed text is parsed; " 15 " becomes 15, while empty or non-numeric text such as "12a"
         * becomes 0.
         */
        protected void setValue(EditText input) {
            try {
                Value = Integer.parseInt(input.getText().toString().trim());
            } catch (Exception ex) {
                Value = 0;
            }
        }
    }

    // ---------------------------------------------- child параметр вещественного --------------------------------------------------
    public class FloatParam extends EditTextParam {
        private float Value;
        private int Decimal;

        public FloatParam(String name, float value, int decimal) {
            Name = name;
            Value = value;
            Decimal = decimal;
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        protected String getValue() {
            // в локали english точка десятичный разделитель
            return String.format(Locale.ENGLISH, "%1." + Integer.toString(Decimal) + "f", Value);
        }

        protected void setValue(EditText input) {
            try {
                // Unparsable text, including an empty field, sets the value to 0.
                Value = Float.parseFloat(input.getText().toString().trim());
            } catch (Exception ex) {
                Value = 0;
            }
        }
    }

    // ---------------------------------------------- Параметр для выбора из списка ----------------------------------------------------
    public class SingleChoiceParam extends BaseParam {
        private String[] Values;
        private int Index;

        public SingleChoiceParam(String name, String[] values, int index) {
            Name = name;
            Values = values;
            Index = index;
            // An index past the end is clamped to the last entry, e.g. 5 with three values becomes
            // 2.
            if (Index > Values.length - 1) Index = Values.length - 1;
        }

        @Override
        protected void showDialog(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Name);

            // Choosing an entry stores its index, closes the dialog and notifies the listener at
            // once, with no separate OK step.
            builder.setSingleChoiceItems(Values, Index, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Index = item;
                    dialog.dismiss();
                    adapterParams.notifyDataSetChanged();
                    if (paramClickListener != null)
                        paramClickListener.onOk(null);
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        @Override
        protected void getView(TextView textName, TextView textValue) {
            textName.setText(Name);
            textValue.setText(Values[Index]);
        }

    }

    // ---------------------------------------------- Клик по параметру в списке -------------------------------------------------
    private AdapterView.OnItemClickListener onListParamsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Read-only rates ignore clicks, so no dialog opens and save() is never triggered from
            // the list.
            if (flagEditing) {
                BaseParam param = (BaseParam) adapterParams.getItem(position);
                param.showDialog(context);
            }
        }
    };

    // ---------------------------------------------- Наполнение списка параметров ----------------------------------------------
    private void loadParams() {
        // Clearing first keeps a repeated load from duplicating rows.
        adapterParams.Clear();

        // The order of these Add calls is the display order; each parameter gets paramClick, so
        // confirming any dialog saves the whole rate.
        adapterParams.Add(new StringParam(getString(R.string.rate_name), rate.name));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        adapterParams.Add(new FloatParam(getString(R.string.rate_cost_km), rate.cost_km, 2));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        adapterParams.Add(new FloatParam(getString(R.string.rate_cost_minute), rate.cost_minute, 2));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        adapterParams.Add(new FloatParam(getString(R.string.rate_cost_feed), rate.cost_feed, 2));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        adapterParams.Add(new FloatParam(getString(R.string.rate_cost_minimal), rate.cost_minimal, 2));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        // Added with an empty label that setParamCostFreeName fills in; the value is cast to int,
        // so 2.7 shows and saves as 2.
        index_param_cost_free = adapterParams.Add(new IntegerParam("", (int) rate.cost_free));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);
        setParamCostFreeName();

        adapterParams.Add(new FloatParam(getString(R.string.rate_cost_wait_minute), rate.cost_wait_minute, 2));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        adapterParams.Add(new IntegerParam(getString(R.string.rate_wait_minute_free), rate.wait_minute_free));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);

        adapterParams.Add(new IntegerParam(getString(R.string.rate_wait_speed_limit), (int) rate.wait_speed_limit));
        ((BaseParam) adapterParams.getItemLast()).setListener(paramClick);
    }

    /**
     * Picks the free-amount label from calc_type: 1 gives the distance label, 2 the time label,
     * and any other value the generic one. It does nothing before loadParams has set the index.
     */
    private void setParamCostFreeName() {
        if (index_param_cost_free > -1) {
            String name_cost_free = context.getString(R.string.rate_cost_free);
            switch (rate.calc_type) {
                case 1: //km
                    name_cost_free = context.getString(R.string.rate_cost_free_distance);
                    break;
                case 2: //minutes
                    name_cost_free = context.getString(R.string.rate_cost_free_time);
                    break;
            }
            ((BaseParam) adapterParams.getItem(index_param_cost_free)).Name = name_cost_free;
        }
    }

    private onParamClickListener paramClick = new onParamClickListener() {
        @Override
        public void onOk(BaseParam sender) {
            save();
        }

        public void onCancel(BaseParam sender) {
        }
    };

    /**
     * Yes saves and closes, No closes without saving, and Cancel or the back key keeps the editor
     * open.
     */
    private void showDialogSaveNew() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_ask_save);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                save();
                dialog.dismiss();
                finish();
            }
        });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Does nothing while rowId is -1; otherwise every field of the rate is overwritten from the
     * parameter list, so the parameters must already be loaded.
     */
    private void save() {
        if (rowId != -1) {
            rate.name = ((StringParam) adapterParams.getItemByName(getString(R.string.rate_name))).Value;
            rate.cost_km = ((FloatParam) adapterParams.getItemByName(getString(R.string.rate_cost_km))).Value;
            rate.cost_minute = ((FloatParam) adapterParams.getItemByName(getString(R.string.rate_cost_minute))).Value;
            rate.cost_feed = ((FloatParam) adapterParams.getItemByName(getString(R.string.rate_cost_feed))).Value;
            // Looked up by position because this parameter's label depends on calc_type.
            rate.cost_free = ((IntegerParam) adapterParams.getItem(index_param_cost_free)).Value;
            rate.cost_minimal = ((FloatParam) adapterParams.getItemByName(getString(R.string.rate_cost_minimal))).Value;
            rate.cost_wait_minute = ((FloatParam) adapterParams.getItemByName(getString(R.string.rate_cost_wait_minute))).Value;
            rate.wait_minute_free = ((IntegerParam) adapterParams.getItemByName(getString(R.string.rate_wait_minute_free))).Value;
            rate.wait_speed_limit = ((IntegerParam) adapterParams.getItemByName(getString(R.string.rate_wait_speed_limit))).Value;

            String data = rate.toData().toString();

            // The returned id replaces 0, so the next save of this rate takes the update branch.
            if (rowId == 0) {
                rowId = (int) tableRates.addRate(rate.name, 0, 0, rate.toData().toString());
            } else if (rowId > 0) {
                tableRates.updateRate(rowId, rate.name, data);
            }
        }
    }


}
