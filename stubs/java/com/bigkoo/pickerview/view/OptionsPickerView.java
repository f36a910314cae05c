// Stand-in for Android-PickerView's OptionsPickerView: a dialog with up to three linked
// NumberPickers (each column lists the children of the choice before it); OK hands the indexes
// to the listener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

/**
 * The library's OptionsPickerView draws WheelViews through BasePickerView, not an AlertDialog of
 * NumberPickers.
 */
public class OptionsPickerView<T> {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<T> options1 = Collections.emptyList();
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
    }

    /**
     * Each show starts every column at index 0; the library's setSelectOptions, which presets the
     * picks, does not exist here.
     */
    public void show() {
        LinearLayout row = new LinearLayout(context);
        NumberPicker first = column(row);
        NumberPicker second = column(row);
        NumberPicker third = column(row);
        Runnable fillThird = () -> fill(third, child(child(options3, first.getValue()), second.getValue()));
        Runnable fillSecond = () -> {
            fill(second, child(options2, first.getValue()));
            fillThird.run();
        };
        fill(first, options1);
        fillSecond.run();
        first.setOnValueChangedListener((p, old, value) -> fillSecond.run());
        second.setOnValueChangedListener((p, old, value) -> fillThird.run());
        new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onOptionsSelect(
                        first.getValue(), second.getValue(), third.getValue(), row))
                .show();
    }

    private NumberPicker column(LinearLayout row) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private static <E> E child(List<E> list, int index) {
        return list == null || index >= list.size() ? null : list.get(index);
    }

    /** An empty or missing list hides the column (its value stays 0). */
    private static void fill(NumberPicker picker, List<?> items) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setValue(0);
        if (items == null || items.isEmpty()) {
            picker.setMaxValue(0);
            picker.setVisibility(View.GONE);
            return;
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setVisibility(View.VISIBLE);
    }
}
