/*
 * Callbacks for widgets being shown, hidden, or having an entry selected.
 */
package unnamed;

public abstract interface Listener {
    public abstract void onWidgetShown(int kind);
    public abstract void onEntrySelected(MenuWidget entry);
    public abstract void onWidgetHidden(int kind);
}
