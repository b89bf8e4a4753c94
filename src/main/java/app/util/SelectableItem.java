package app.util;

/** One entry of a multiple-choice list (CheckableItemAdapter): its text and whether it is ticked. */
public class SelectableItem {
    private String text = "";
    private boolean selected = false;

    public SelectableItem(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
