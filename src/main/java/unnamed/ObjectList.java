/*
 * Append-only growable array: add puts each object at the end and grows the backing array by
 * growthPercent when it is full, and copyTo copies the first size entries into a caller's array.
 */
package unnamed;

public class ObjectList {

    public ObjectList() {
        this(10, 75);
    }

    public ObjectList(int capacity, int growthPercent) {
        elements = new Object[capacity];
        this.growthPercent = growthPercent;
    }

    public Object[] copyTo(Object target[]) {
        // The target must hold at least size elements, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(elements, 0, target, 0, size);
        return target;
    }

    public int size() {
        return size;
    }

    public String toString() {
        StringBuffer stringbuffer = new StringBuffer(23 * size);
        stringbuffer.append(super.toString()).append("{\n");
        for (int i = 0; i < size; i++) {
            stringbuffer.append(elements[i]);
            stringbuffer.append('\n');
        }

        stringbuffer.append('}');
        return stringbuffer.toString();
    }

    public void add(Object obj) {
        if (size >= elements.length) {
            int length = elements.length;
            // Growth is a percentage of the current length: 10 at 75 percent becomes 17.
            int newLength = length + (length * growthPercent) / 100;
            // When the percentage rounds to nothing, for example length 1 at 75 percent, the array
            // still grows by one.
            if (newLength == length) newLength++;
            Object grown[] = new Object[newLength];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size] = obj;
        size++;
    }

    private Object elements[];
    private int size;
    private int growthPercent;
}
