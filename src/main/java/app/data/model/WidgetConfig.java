package app.data.model;

import org.json.JSONObject;

/** A widget's config as the caller fills it: its title and its add-on settings. */
public class WidgetConfig {

    private JSONObject title = new JSONObject();
    private JSONObject addOnConfig = new JSONObject();

    public JSONObject getTitle() {
        return title;
    }

    public void setTitle(JSONObject title) {
        this.title = title;
    }

    public JSONObject getAddOnConfig() {
        return addOnConfig;
    }

    public void setAddOnConfig(JSONObject addOnConfig) {
        this.addOnConfig = addOnConfig;
    }
}
