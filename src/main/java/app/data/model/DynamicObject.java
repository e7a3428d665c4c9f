/*
 * Carries one dynamic-content item: an image address, an optional aspect ratio, a click type and
 * value, and a nested widget config. Each field is read and replaced through a plain getter and
 * setter, and no setter checks its value.
 */
package app.data.model;

/** One item of a screen's dynamic content: its image, click target and widget config. */
public class DynamicObject {

    private String imageUrl = "";
    /**
     * Boxed, so it stays null until a caller sets a ratio.
     */
    private Double aspectRatio;
    private String type;
    private String value;
    /**
     * Created up front, so callers can fill the title and add-on config through getWidget()
     * straight away; setWidget replaces the whole object.
     */
    private WidgetConfig widget = new WidgetConfig();

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(Double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public WidgetConfig getWidget() {
        return widget;
    }

    public void setWidget(WidgetConfig widget) {
        this.widget = widget;
    }
}
