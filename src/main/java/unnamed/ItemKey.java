package unnamed;

class ItemKey {

    /**
     * Equality compares only label and code; unused and the controller are ignored.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ItemKey) {
            ItemKey itemkey = (ItemKey) obj;
            if (itemkey.label.equals(label) && itemkey.code == code) return true;
        }
        return false;
    }

    public ItemKey(AppController controller, int i, String s) {
        code = i;
        label = s;
    }

    public String label;
    public int code;
    public int unused;
}
