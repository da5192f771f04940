/*
 * Groups tariffs under a named order type and turns them into JSON. newTarif creates a Tarif and
 * appends it to the list. toJSON writes each tariff's value and id into an array stored under the
 * type name in the shared jsonObject. updateTarif toggles a tariff's value across a whole list of
 * types.
 */
package Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeOfOrder {
    private ArrayList<Tarif> tarifs = new ArrayList<Tarif>();
    private String nameType;
    /**
     * Reused by every toJSON call, so if nameType changes between calls, arrays under the earlier
     * names stay in this object.
     */
    public JSONObject jsonObject = new JSONObject();

    public Tarif newTarif(int id, String name, int value, String shortName) {
        Tarif tarif = new Tarif(id, name, value, shortName);
        tarifs.add(tarif);
        return tarif;
    }



    public ArrayList<Tarif> getTarifs() {
        return tarifs;
    }

    public void setTarifs(ArrayList<Tarif> tarifs) {
        this.tarifs = tarifs;
    }

    public  class Tarif{
        private String name;
        private  int value;
        private  int _id;
        private  String shortName;

        public Tarif(){}
        public Tarif(int id, String name, int value, String shortName) {
            this._id = id;
            this.name = name;
            this.value = value;
            this.shortName = shortName;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        /**
         * Writes only the value as "v" and the id; name and shortName are left out.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();

            try {
                object.put("v", getValue());
                object.put("id", get_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }
    }

    public String getNameType() {
        return nameType;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }

    /**
     * Scans every type for tariffs with this id: a value of 1 becomes 0 and any other value
     * becomes 1 (e.g. 5 becomes 1). The break leaves only the inner loop, so matches in later
     * types are toggled too. The result is the JSON of the last match, or an empty object if none
     * matched.
     */
    public JSONObject updateTarif(int id, ArrayList<TypeOfOrder> typeOfOrders) {
        JSONObject result = new JSONObject();
        for(TypeOfOrder typeOfOrder: typeOfOrders) {
            for(TypeOfOrder.Tarif tarif : typeOfOrder.getTarifs()) {

                if (tarif.get_id() == id) {


                    if (tarif.getValue() == 1) {
                        tarif.setValue(0);
                    } else {
                        tarif.setValue(1);
                    }
                    result = tarif.toJson();
                    break;
                }
            }
        }
        return result;
    }

    public JSONObject toJSON() {
        JSONArray arrayJson = new JSONArray();


        // An empty tariff list yields null, which toString renders as the text "null".
        if(getTarifs().size() != 0) {
            for(Tarif tarif : getTarifs()) {
                arrayJson.put(tarif.toJson());
            }


            try {
                jsonObject.put(getNameType(), arrayJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }else {
            return null;
        }

    }

    @Override
    public String toString() {
        return  String.valueOf(toJSON());
    }
}
