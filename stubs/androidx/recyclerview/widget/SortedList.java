// Stand-in for androidx.recyclerview.widget.SortedList (AndroidX RecyclerView library).
// Keeps its items sorted by Callback.compare; an item that compares equal to one it holds and
// areItemsTheSame replaces it; each change is reported to the Callback.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SortedList<T> {

    private final List<T> items = new ArrayList<>();
    private final Callback<T> callback;

    public SortedList(Class<T> klass, Callback<T> callback) {
        this.callback = callback;
    }

    public void addAll(Collection<T> newItems) {
        for (T item : newItems) {
            add(item);
        }
    }

    private void add(T item) {
        // After the last item that sorts before or equal to the new one.
        int low = 0;
        int high = items.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (callback.compare(items.get(mid), item) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        for (int i = low - 1; i >= 0 && callback.compare(items.get(i), item) == 0; i--) {
            T old = items.get(i);
            if (callback.areItemsTheSame(old, item)) {
                items.set(i, item);
                if (!callback.areContentsTheSame(old, item)) {
                    callback.onChanged(i, 1);
                }
                return;
            }
        }
        items.add(low, item);
        callback.onInserted(low, 1);
    }

    public T get(int index) {
        return items.get(index);
    }

    public abstract static class Callback<T2> {
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onChanged(int position, int count);

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);
    }
}
