package net.norderio.androidapps.definition;

/**
 * A topic the user can pick in the profile: its key (sent back in "topics") and its name.
 * selected is not read from JSON; it starts false and changes only through setSelected.
 */
public class Topic {

    private final String key;
    private final String name;
    private boolean selected = false;

    public Topic(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
