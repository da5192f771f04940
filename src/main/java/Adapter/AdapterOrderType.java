/*
 * Binds a list of order types to rows that each show the type's name and one checkbox per tariff,
 * with each checkbox's checked and enabled state taken from the tariff's value. Rows come from
 * getView, which also stores the row's TypeOfOrder in the shared field object. Every checkbox
 * reports to this adapter, and saveParam then calls updateTarif on whichever TypeOfOrder getView
 * bound last, passing the whole list. update serialises every order type back into a JSONArray.
 */
package Adapter;

import Models.TypeOfOrder;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class AdapterOrderType extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    public JSONArray items;
    public ArrayList<TypeOfOrder> listOrdersType = new ArrayList<TypeOfOrder>();
    /**
     * Overwritten on every getView call, so it refers to the most recently bound row rather than
     * the row whose checkbox was toggled.
     */
    private TypeOfOrder object = null;

    private Context ctx;
    private LayoutInflater mInflater;

    public AdapterOrderType(Context context, ArrayList<TypeOfOrder> listOrdersType) {
        ctx = context;
        this.listOrdersType = listOrdersType;
        mInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return listOrdersType.size();
    }

    @Override
    public Object getItem(int i) {
        return listOrdersType.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled row is reused as is, so its old checkboxes are cleared further down
            // before new ones are added.
            view = mInflater.inflate(R.layout.item_robot_order_type, null);
        }
        LinearLayout intermediateLayout = (LinearLayout) mInflater.inflate(R.layout.item_robot_type_order_checboxes_layout,null);
        TextView orderName = (TextView) view.findViewById(R.id.tvOrderName);
        LinearLayout llChbTypes = (LinearLayout) view.findViewById(R.id.llChbTypes);
        // The TypeOfOrder for this row is also written into the shared field read by saveParam.
        object = listOrdersType.get(i);
        ArrayList<TypeOfOrder.Tarif> tarif = object.getTarifs();
        try{
            // Clears the checkboxes left by the row this view showed before being recycled.
            llChbTypes.removeAllViewsInLayout();
            if(tarif.size() > 1){
                for(int j=0; j<tarif.size(); j++){
                    TypeOfOrder.Tarif classTarif = tarif.get(j);
                    String shortName = classTarif.getShortName();
                    int value = classTarif.getValue();
                    int id = classTarif.get_id();
                    AppCompatCheckBox classChbx = new AppCompatCheckBox(ctx);
                    classChbx.setText(shortName);
                    classChbx.setId(id);
                    // Tariff value 1 means checked, -1 means unchecked and locked, and 2 means
                    // checked and locked; any other value leaves a fresh, enabled, unchecked box.
                    if(value==1)
                        classChbx.setChecked(true);
                    if(value==-1) {
                        classChbx.setChecked(false);
                        classChbx.setEnabled(false);
                    }
                    if(value==2) {
                        classChbx.setChecked(true);
                        classChbx.setEnabled(false);
                    }
                    // two checkboxes per row
                    if(j%2==0){
                        // Even indices start a new row, so with five tariffs j=0,1 share row one,
                        // j=2,3 share row two, and j=4 sits alone in row three.
                        intermediateLayout = (LinearLayout) mInflater.inflate(R.layout.item_robot_type_order_checboxes_layout,null);
                        llChbTypes.addView(intermediateLayout);
                    }
                    // The listener is attached only after the initial checked state is set, so
                    // building the row does not call saveParam.
                    classChbx.setOnCheckedChangeListener(this);
                    intermediateLayout.addView(classChbx);
                }
            }else if(tarif.size() == 1){
                // A single tariff is added straight to the container without a row wrapper, using
                // the same value rules as above.
                AppCompatCheckBox classChbx = new AppCompatCheckBox(ctx);
                classChbx.setText(tarif.get(0).getShortName());
                if(tarif.get(0).getValue()==1)
                    classChbx.setChecked(true);
                if(tarif.get(0).getValue()==-1) {
                    classChbx.setChecked(false);
                    classChbx.setEnabled(false);
                }
                if(tarif.get(0).getValue()==2) {
                    classChbx.setChecked(true);
                    classChbx.setEnabled(false);
                }
                llChbTypes.addView(classChbx);
                classChbx.setOnCheckedChangeListener(this);
                classChbx.setId(tarif.get(0).get_id());
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        orderName.setText(object.getNameType());

        return view;
    }

    public JSONArray update(){
        // Returns an empty array when the list is null, and otherwise one toJSON entry per order
        // type, in list order.
        JSONArray arrayJson = new JSONArray();

        if(listOrdersType!=null){

            for (TypeOfOrder typeOrder : listOrdersType) {
                arrayJson.put(typeOrder.toJSON());
            }
            return arrayJson;
        }

        return arrayJson;
    }

    /**
     * The new checked state passed in is not used; updateTarif receives only the tariff id and the
     * full list.
     */
    protected void saveParam(int id, boolean isEnabled){
        if(object!=null){
            object.updateTarif(id, listOrdersType);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        saveParam(id,isChecked);
    }
}
