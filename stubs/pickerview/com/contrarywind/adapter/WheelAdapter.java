// Stands in for Android-PickerView's wheelview adapter interface (com.contrarywind.adapter.WheelAdapter).
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
