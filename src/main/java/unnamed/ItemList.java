/*
 * Keeps a Vector of AppController entries ordered by lower-cased name. The Vector is created on
 * the first add or setAll, so getItems may return null and size reports 0 until then. add and
 * setAll route every entry through insertSorted, which scans for the first entry whose name is not
 * less than the new one and inserts before it. find scans linearly using isSameAs.
 */
package unnamed;

import java.util.Vector;

public class ItemList extends NamedItem {

    private Vector items;

    public ItemList(String name){
        super(name);
    }

    public Vector getItems() {
        return items;
    }

    public int size() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /* Metodos que sirven para manipular el vector items */
    public void remove(Object item){
        if (items != null) {
            items.removeElement(item);
        }
    }
    public void add(Object item) {
		if (items == null)
			items = new Vector(50);

        insertSorted((AppController)item);
    }
    /**
     * Replaces the contents with a fresh Vector sized to the array; entries are sorted in one by
     * one, so input order does not matter.
     */
    public void setAll(Object[] elements) {
        if (items != null)
            items.removeAllElements();

        items = new Vector(elements.length);
        for (int i = 0; i < elements.length; i++)
            insertSorted((AppController)elements[i]);
    }
    public AppController find(AppController target) {	//busca target en el vector de items y si lo encuentra lo devuelve
        if (items != null) {
            AppController item;
            int len = items.size();
            for (int i = 0; i < len; ++i) {
                item = (AppController) items.elementAt(i);
                if (item.isSameAs(target)) {
                    return item;
                }
            }
        }
        return null;
    } //end method find

    private void insertSorted(AppController aItem) {

        boolean inserted = false;

        if (items.size() == 0) {
            items.addElement(aItem);
        } else {
            for (int i = 0; i < items.size(); i++) {
                //getting value to compare to current item
                String current = ((AppController) items.elementAt(i)).getName().toLowerCase();
                //compare
                if (aItem.getName().toLowerCase().compareTo(current) <= 0) {
                    inserted = true;
                    items.insertElementAt(aItem, i);
                    break;
                }
            }
            if (!inserted) {
                items.addElement(aItem);
            }
        }
    }
}
