/*
 * Key pairing an integer code with a label, equal only when both match; the controller passed to
 * the constructor is not kept.
 */
package unnamed;

class ItemKey {

    public boolean equals(Object obj) {
        if (obj instanceof ItemKey) {
            ItemKey itemkey = (ItemKey) obj;
            if (itemkey.label.equals(label) && itemkey.code == code) return true;
        }
        return false;
    }

    public ItemKey(AppController controller, int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String label;
    public int code;
    public int unused;
}
