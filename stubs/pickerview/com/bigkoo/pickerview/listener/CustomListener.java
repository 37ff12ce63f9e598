// Stands in for Android-PickerView's CustomListener (com.bigkoo.pickerview.listener): told of the picker's view.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
