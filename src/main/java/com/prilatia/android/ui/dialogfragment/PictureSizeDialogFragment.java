/*
 * Builds a dialog that offers front and back camera picture sizes as radio buttons labelled with
 * the megapixel values passed in through the fragment arguments. newInstance stores the two lists
 * and the title in a Bundle. onCreate reads them back and fetches the shared preference config and
 * the camera preview for the stored hardware camera id. onCreateDialog then inflates the layout,
 * labels and reveals one button per list entry, and wraps it in an AlertDialog with OK and Cancel
 * buttons. Checking a button records its index in the selection field for that camera through
 * onCheckedChanged.
 */
package com.prilatia.android.ui.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prilatia.android.CameraPreview;
import com.prilatia.android.MainActivity;
import com.prilatia.android.R;
import com.prilatia.android.config.SharedPreferencesConfig;

import java.util.ArrayList;

public class PictureSizeDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Bundle keys; newInstance writes and onCreate reads under the same strings, so they must stay
     * identical in both places.
     */
    private static String FRONT_CAMERA_MP_LIST = "front_camera_mp_list";
    private static String BACK_CAMERA_MP_LIST = "back_camera_mp_list";
    private static String TITLE = "title";

    private ArrayList<Float> frontCameraMPList, backCameraMPList;
    private String mTitle;
    /**
     * Indices 0 to 2 of the checked button in each group, written only by onCheckedChanged; both
     * start at 0 on a new instance.
     */
    private int frontPictureSizeSelected, backPictureSizeSelected;
    private SharedPreferencesConfig spConfig;
    private CameraPreview cameraPreview;
    private Dialog mDialog = null;
    private View mView;
    private static String CAMERA_PREVIEW = "camera_preview";

    /**
     * Create a new instance of Dialog Fragment for Picture Sizes Dialog
     */
    public static PictureSizeDialogFragment newInstance(ArrayList<Float> frontCameraMPList, ArrayList<Float> backCameraMPList, String title) {
        PictureSizeDialogFragment f = new PictureSizeDialogFragment();
        Bundle args = new Bundle();
        // ArrayList is Serializable, so the lists can go into the arguments Bundle as they are and
        // be cast back in onCreate.
        args.putSerializable(FRONT_CAMERA_MP_LIST, frontCameraMPList);
        args.putSerializable(BACK_CAMERA_MP_LIST, backCameraMPList);
        args.putString(TITLE, title);
        f.setArguments(args);
        return f;
    }

    public PictureSizeDialogFragment() {
    }

    public void setDialog(Dialog dialog) {
        this.mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View mViewPicSize = getActivity().getLayoutInflater().inflate(
                R.layout.layout_advanced_settings_pic_size, null);
        RadioGroup radioGroupFront = mViewPicSize.findViewById(R.id.front_camera_radio_group);
        RadioGroup radioGroupBack = mViewPicSize.findViewById(R.id.back_camera_radio_group);

        if (cameraPreview.isCurrentBackCamera()) {
            if (cameraPreview.mPhiCamera.getParameters().getPictureSize().width == spConfig.getCameraProperties().getPictureSizeBackCameraWidth()
                    && cameraPreview.mPhiCamera.getParameters().getPictureSize().height == spConfig.getCameraProperties().getPictureSizeBackCameraHeight()) {
            }
        } else {
            if (cameraPreview.mPhiCamera.getParameters().getPictureSize().width == spConfig.getCameraProperties().getPictureSizeFrontCameraWidth()
                    && cameraPreview.mPhiCamera.getParameters().getPictureSize().height == spConfig.getCameraProperties().getPictureSizeFrontCameraHeight()) {
            }
        }

        radioGroupFront.setOnCheckedChangeListener(this);
        radioGroupBack.setOnCheckedChangeListener(this);

        if (frontCameraMPList != null) {
            // List index i maps to the i-th child of the group, so the layout needs at least as
            // many RadioButton children as the list has entries.
            for (int i = 0; i < frontCameraMPList.size(); i++) {
                // A Float such as 12.0f becomes "12.0" here and is inserted into the megapixel
                // format string, so the label shows the float text as it is.
                String mp = String.valueOf(frontCameraMPList.get(i));
                ((RadioButton) radioGroupFront.getChildAt(i)).setText(getActivity().getResources().getString(R.string.settings_advanced_mega_pixel, mp));
                // Only buttons with a list entry are made visible; with a two-entry list, the
                // third button keeps whatever visibility the layout gives it.
                radioGroupFront.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }

        if (backCameraMPList != null) {
            for (int i = 0; i < backCameraMPList.size(); i++) {
                String mp = String.valueOf(backCameraMPList.get(i));
                ((RadioButton) radioGroupBack.getChildAt(i)).setText(getActivity().getResources().getString(R.string.settings_advanced_mega_pixel, mp));
                radioGroupBack.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setView(mViewPicSize);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create();
        return (builder.create());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is built, and onCreate comes before
        // onCreateDialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
        setCancelable(true);

        // Unchecked cast back to the type newInstance stored; a null list stays null, and
        // onCreateDialog then skips labelling that group.
        frontCameraMPList = (ArrayList<Float>) getArguments().getSerializable(FRONT_CAMERA_MP_LIST);
        backCameraMPList = (ArrayList<Float>) getArguments().getSerializable(BACK_CAMERA_MP_LIST);

        if (getActivity() != null) {
            spConfig =
                    SharedPreferencesConfig.from(getActivity());
            // The hardware camera id stored in preferences decides which CameraPreview instance
            // getInstance returns.
            int cameraId = spConfig.getCameraProperties().getHardwareCameraId();
            cameraPreview = CameraPreview.getInstance((MainActivity) getActivity(), cameraId);
        }
        mTitle = getArguments().getString(TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // The content comes from onCreateDialog, so there may be no view here.
        ViewTreeObserver vto = (mView != null) ? mView.getViewTreeObserver() : null;
        if (vto != null) {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself on the first pre-draw and returns true so that
                    // frame still draws, so it runs at most once.
                    mView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Drops the dialog reference set through setDialog before the base teardown runs.
        mDialog = null;
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both groups share this listener, so the checked id alone picks the field: high is 0, med
        // is 1 and small is 2. Any other id leaves both fields unchanged.
        if (checkedId == R.id.front_high) {
            frontPictureSizeSelected = 0;
        } else if (checkedId == R.id.front_med) {
            frontPictureSizeSelected = 1;
        } else if (checkedId == R.id.front_small) {
            frontPictureSizeSelected = 2;
        } else if (checkedId == R.id.back_high) {
            backPictureSizeSelected = 0;
        } else if (checkedId == R.id.back_med) {
            backPictureSizeSelected = 1;
        } else if (checkedId == R.id.back_small) {
            backPictureSizeSelected = 2;
        }
    }

}
