/*
 * Pairs a display label with a value and a changeable selected flag, for lists where entries can
 * be picked.
 */
package renvania.musicplayer.model;

public class SelectableItem {
    String label, value;
    /**
     * The false default is always replaced by the constructor argument.
     */
    boolean selected = false;

    public SelectableItem(String label, String value, boolean selected) {
        this.label = label;
        this.value = value;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }
}
