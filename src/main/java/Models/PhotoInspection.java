/*
 * Builds a list of photo slots from a server response whose "types" object maps each type key to a
 * display name. Each key becomes a PhotoItem with an empty path and an id counted from 0, in the
 * order the keys iterator yields them. updatePhotosById later re-creates an item with the same
 * values at the end of the list. A response without a usable "types" object leaves the list empty.
 */
package Models;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoInspection {

    /**
     * Insertion order is the list order; getPhotos hands out this same list, so changes made by
     * callers affect it directly.
     */
    private ArrayList<PhotoItem> photos = new ArrayList<>();

    public PhotoInspection(String response) {
        JSONObject urls = toJSON(response);
        if (urls != null) {
            initValues(urls);
        }
    }

    private void initValues(JSONObject urls) {
        try {
            Iterator<String> iter = urls.keys();
            int id = 0;
            while (iter.hasNext()) {
                String key = iter.next();
                // A read failure stops the loop but keeps the items added so far.
                String value = urls.getString(key);
                newPhotoItem(id, "", value, key);
                id++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the end of photos and returns the new item.
     */
    public PhotoItem newPhotoItem(int id, String path, String pluralName, String type) {
        PhotoItem item = new PhotoItem(id, path, pluralName, type);
        photos.add(item);
        return item;
    }

    public ArrayList<PhotoItem> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<PhotoItem> photos) {
        this.photos = photos;
    }

    private JSONObject toJSON(String response) {
        JSONObject urls = null;
        try {
            // Malformed JSON or a missing "types" key gives null, which the constructor treats as
            // no photos.
            urls = new JSONObject(response).getJSONObject("types");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Moves the first item with this id to the end of the list as a fresh copy of its id, path,
     * name and type. Example: ids [0, 1, 2] updated with 1 become [0, 2, 1]; an unknown id changes
     * nothing.
     */
    public void updatePhotosById(int id) {
        for (Iterator<PhotoItem> iter = photos.iterator(); iter.hasNext(); ) {
            PhotoItem photoItem = iter.next();
            if (photoItem.getId() == id) {
                photos.remove(photoItem);
                newPhotoItem(id, photoItem.getPhotoPath(), photoItem.getPluralName(), photoItem.type);
                // the list was modified, the iterator must not be used again
                break;
            }
        }
    }

    /**
     * Non-static inner class, so each instance needs an enclosing PhotoInspection, which
     * newPhotoItem provides.
     */
    public class PhotoItem {
        private int id;
        private String photoPath;
        private String pluralName;
        private String type;

        public PhotoItem(int id, String photoPath, String pluralName, String type) {
            setId(id);
            setPhotoPath(photoPath);
            setPluralName(pluralName);
            this.type = type;
        }

        public String getPluralName() {
            return pluralName;
        }

        public void setPluralName(String pluralName) {
            this.pluralName = pluralName;
        }

        public String getPhotoPath() {
            return photoPath;
        }

        public void setPhotoPath(String photoPath) {
            this.photoPath = photoPath;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
