package re.notifica.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application as the API describes it. Its action categories are kept by name, each as its
 * JSON with the "actions" array that gives the system notification's buttons.
 */
public class NotificareApplicationInfo {

    /**
     * Names repeated in the array keep the last category given.
     */
    private Map<String, JSONObject> actionCategories;

    public NotificareApplicationInfo(JSONObject applicationJson) throws JSONException {
        this.actionCategories = new HashMap<String, JSONObject>();
        JSONArray categories = applicationJson.optJSONArray("actionCategories");
        // A missing "actionCategories" array leaves the map empty; a category without a "name"
        // throws JSONException.
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            this.actionCategories.put(category.getString("name"), category);
        }
    }

    /**
     * Returns the map itself, so changes made through it reach this object.
     */
    public Map<String, JSONObject> getActionCategories() {
        return this.actionCategories;
    }
}
