/*
 * Makes a switch event with only the labels on and off for one action; switchOnOff maps true to on
 * and false to off and hands it to switchState.
 */
package com.prilatia.android.utils;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class OnOffSwitchEvent extends SwitchEvent {
    List<String> labelValues = Arrays.asList("on", "off");
    private String action;

    public OnOffSwitchEvent(Context context, String action) {
        super(context);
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

    public void switchOnOff(boolean value) {
        switchState(value ? "on" : "off");
    }
}
