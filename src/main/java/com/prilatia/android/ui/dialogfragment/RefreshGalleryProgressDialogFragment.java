package com.prilatia.android.ui.dialogfragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilatia.android.R;
import com.prilatia.android.ui.RotateDialogsLayout;

/**
 * Progress panel shown in the rotatable container while the gallery waits for the media scan.
 * Like the other panels, it closes when the RotateDialogsLayout that holds it reports a parent
 * click.
 */
public class RefreshGalleryProgressDialogFragment extends Fragment implements ParentClickListener {

    /**
     * The panel sits in the middle of the container, so the anchor the other panels also take is
     * not used.
     */
    public static RefreshGalleryProgressDialogFragment newInstance(View anchor) {
        return new RefreshGalleryProgressDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_refresh_gallery_progress, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout) rootView.getParent()).addParentClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout) rootView.getParent()).removeParentClickListener(this);
        }
    }

    @Override
    public void onParentClicked() {
        dismiss();
    }

    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // As in the other panels: pops the whole back stack, then removes this fragment.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
