/*
 * Makes a switch event whose allowed labels are the toString text of each given value, in array
 * order, so switchState accepts only those strings for the given action.
 */
package com.prilatia.android.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EnumSwitchEvent<T> extends SwitchEvent {
    List<String> labelValues = new ArrayList<>();
    private String action;

    public EnumSwitchEvent(Context context, String action, T[] values) {
        super(context);
        for (T enumValue : values)
            labelValues.add(enumValue.toString());

        this.action = action;
    }

    @Override
    protected String getAction() {
        return action;
    }

    @Override
    protected List<String> getLabelValues() {
        return labelValues;
    }
}
