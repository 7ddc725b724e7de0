/*
 * Single-method callback, onParentClicked, which AdvancedSettingsDialogFragment implements to
 * dismiss itself.
 */
package com.prilatia.android.ui.dialogfragment;

public interface ParentClickListener {
    void onParentClicked();
}
