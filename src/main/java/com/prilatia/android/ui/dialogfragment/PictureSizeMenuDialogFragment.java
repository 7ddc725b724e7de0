/*
 * Shows a fragment panel, not a dialog window, for picking front and back camera picture sizes,
 * with the saved sizes checked at the start. onCreate reads the megapixel lists and title from the
 * arguments and requires a host activity that is a CameraController and also a UiController.
 * onCreateView matches the saved width and height against the controller's 4:3 size lists to find
 * each starting index, then labels the buttons from the megapixel lists. The two selected indices
 * are the state shared by that matching, the radio listener and OK. OK writes both sizes through
 * the controller. Cancel and a parent click remove the panel, and Cancel also reopens the advanced
 * settings menu.
 */
package com.prilatia.android.ui.dialogfragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prilatia.android.R;
import com.prilatia.android.UiController;
import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.ui.CameraController;
import com.prilatia.android.ui.RotateDialogsLayout;
import com.prilatia.android.utils.CADMLog;
import com.prilatia.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog Fragment Implementation specifically for the Picture Sizes Dialog
 */
public class PictureSizeMenuDialogFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, ParentClickListener {

    private static final String GENERAL_ALERT_DIALOG_TAG = "general_alert_dialog_tag";
    private static String FRONT_CAMERA_MP_LIST = "front_camera_mp_list";
    private static String BACK_CAMERA_MP_LIST = "back_camera_mp_list";
    private static final String TITLE = "title";

    private ArrayList<Float> frontCameraMPList, backCameraMPList;
    /**
     * Positions in backPicSizes4on3Only3 and frontPicSizes4on3Only3; OK uses them directly as list
     * indices.
     */
    private int frontPictureSizeSelected, backPictureSizeSelected;

    private SharedPreferencesConfig spConfig;
    private List<Camera.Size> frontPicSizes4on3Only3;
    private List<Camera.Size> backPicSizes4on3Only3;

    private int dialogHeight;
    private View mView;
    private CameraController mCameraController;
    private Activity activity;
    private View source;
    private String mTitle;
    private static final String KEY_EVENT = "key_event";
    private static final String TAG = PictureSizeMenuDialogFragment.class.getSimpleName();

    /**
     * Create a new instance of Dialog Fragment for Picture Sizes Dialog
     */
    public static PictureSizeMenuDialogFragment newInstance(ArrayList<Float> frontCameraMPList, ArrayList<Float> backCameraMPList, View source, String title) {
        // source goes to a field and not to the Bundle, so an instance rebuilt through the
        // no-argument constructor has source null.
        PictureSizeMenuDialogFragment f = new PictureSizeMenuDialogFragment(source);
        Bundle args = new Bundle();
        args.putSerializable(FRONT_CAMERA_MP_LIST, frontCameraMPList);
        args.putSerializable(BACK_CAMERA_MP_LIST, backCameraMPList);
        args.putString(TITLE, title);
        f.setArguments(args);
        return f;
    }

    public PictureSizeMenuDialogFragment(View source) {
        this.source = source;
    }

    public PictureSizeMenuDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frontCameraMPList = (ArrayList<Float>) getArguments().getSerializable(FRONT_CAMERA_MP_LIST);
        backCameraMPList = (ArrayList<Float>) getArguments().getSerializable(BACK_CAMERA_MP_LIST);

        activity = getActivity();
        // instanceof is also false for a null activity, so a detached fragment fails here too.
        if (!(activity instanceof CameraController)) {
            throw new IllegalStateException("Can't be created without camera controller!");
        }
        spConfig = SharedPreferencesConfig.from(activity);
        spConfig.getCameraProperties().getHardwareCameraId();
        mCameraController = (CameraController) activity;
        ((UiController) activity).toggleJalbetiaOverlay(true);
        mTitle = getArguments().getString(TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.layout_advanced_settings_menu_pic_size, container, false);
        Activity activity = getActivity();
        if (activity != null) {
            Point displaySize = Utils.getDefaultDisplaySize(activity);
            // The minimum width is the display width minus the margin dimension; a 1080 px display
            // with a 48 px margin gives 1032.
            int desiredWidth = displaySize.x - getResources()
                    .getDimensionPixelSize(R.dimen.settings_advanced_pic_size_margin);
            mView.setMinimumWidth(desiredWidth);

            TextView okBtn = mView.findViewById(R.id.ok);
            TextView cancelBtn = mView.findViewById(R.id.cancel);
            TextView title = mView.findViewById(R.id.title);
            RadioGroup radioGroupFront = mView.findViewById(R.id.front_camera_radio_group);
            RadioGroup radioGroupBack = mView.findViewById(R.id.back_camera_radio_group);

            okBtn.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);

            CameraProperties cameraProperties = spConfig.getCameraProperties();

            // index follows the position in the size list. If the saved back size is the second
            // entry, the second button is checked and the selection becomes 1. With no match,
            // nothing is checked and the selection keeps its previous value.
            int index = 0;
            backPicSizes4on3Only3 = mCameraController.getBackPicSizes4on3Only3();
            for (Camera.Size size : backPicSizes4on3Only3) {
                if (size.width == cameraProperties.getPictureSizeBackCameraWidth() && size.height == cameraProperties.getPictureSizeBackCameraHeight()) {
                    // getChildAt returns null past the last child; only the check is skipped then,
                    // and the index is still recorded.
                    View view = radioGroupBack.getChildAt(index);
                    if (view != null) {
                        RadioButton r = (RadioButton) view;
                        r.setChecked(true);
                    }
                    backPictureSizeSelected = index;
                    break;
                }
                index++;
            }

            index = 0;
            frontPicSizes4on3Only3 = mCameraController.getFrontPicSizes4on3Only3();
            for (Camera.Size size : frontPicSizes4on3Only3) {
                if (size.width == cameraProperties.getPictureSizeFrontCameraWidth() && size.height == cameraProperties.getPictureSizeFrontCameraHeight()) {
                    View view = radioGroupFront.getChildAt(index);
                    if (view != null) {
                        RadioButton r = (RadioButton) view;
                        r.setChecked(true);
                    }
                    frontPictureSizeSelected = index;
                    break;
                }
                index++;
            }

            // The listeners are attached after the initial setChecked calls, so those calls don't
            // reach onCheckedChanged; the loops above set the indices directly instead.
            radioGroupFront.setOnCheckedChangeListener(this);
            radioGroupBack.setOnCheckedChangeListener(this);

            if (frontCameraMPList != null) {
                for (int i = 0; i < frontCameraMPList.size(); i++) {
                    String mp = String.valueOf(frontCameraMPList.get(i));
                    View view = radioGroupFront.getChildAt(i);
                    // A list longer than the group's children simply leaves the extra entries
                    // unlabelled.
                    if (view != null) {
                        ((RadioButton) view).setText(getActivity().getResources().
                                getString(R.string.settings_advanced_mega_pixel, mp));
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (backCameraMPList != null) {
                for (int i = 0; i < backCameraMPList.size(); i++) {
                    String mp = String.valueOf(backCameraMPList.get(i));
                    View view = radioGroupBack.getChildAt(i);
                    if (view != null) {
                        ((RadioButton) view).setText(getActivity().getResources().getString(R.string.settings_advanced_mega_pixel, mp));
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
            title.setText(mTitle);
            return mView;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok: {
                // Each selected index must be below the size of its list, or get throws
                // IndexOutOfBoundsException. The index is passed along with the width and height,
                // and the back size is applied before the front.
                mCameraController.setBackCameraPictureSize(backPicSizes4on3Only3.get(backPictureSizeSelected).width,
                        backPicSizes4on3Only3.get(backPictureSizeSelected).height, backPictureSizeSelected);
                mCameraController.setFrontCameraPictureSize(frontPicSizes4on3Only3.get(frontPictureSizeSelected).width,
                        frontPicSizes4on3Only3.get(frontPictureSizeSelected).height, frontPictureSizeSelected);
                Activity activity = getActivity();
                if (activity != null && activity instanceof UiController) {
                    ((UiController) activity).toggleJalbetiaOverlay(false);
                }
                dismiss();
            }
            break;
            case R.id.cancel: {
                // Cancel removes the panel first, saves no size, and then asks the UI overlay to
                // show the advanced settings menu again.
                dismiss();
                Activity activity = getActivity();
                if (activity != null && activity instanceof UiController) {
                    ((UiController) activity).getUIOverlay().showAdvancedSettingsMenu();
                }
            }
            break;
        }
    }

    /**
     * Removes the panel and restores the overlay state; it is shared by OK, Cancel and
     * onParentClicked.
     */
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // commitAllowingStateLoss lets the removal commit even after the activity has saved
            // its state, where commit would throw.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        ((UiController) activity).toggleJalbetiaOverlay(false);
        // Acts only when both the overlay and its advanced settings fragment exist, so neither
        // null case throws.
        if (((UiController) activity).getUIOverlay() != null
                && ((UiController) activity).getUIOverlay().getAdvancedSettingsDialogFragment() != null) {
            ((UiController) activity).getUIOverlay().getAdvancedSettingsDialogFragment().getAndSetDisablePointSelection(true);
        }
    }

    @Override
    public void onParentClicked() {
        // A click on the parent RotateDialogsLayout removes the panel like Cancel, but does not
        // reopen the menu.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();
        // Registration happens in onResume and removal in onPause, so the parent only calls back
        // while the panel is resumed, and only when its direct parent is a RotateDialogsLayout.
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

    public void displayGeneralDialog(String title, String positiveButtonText) {
        try {
            // The old dialog under the tag is removed in the same transaction that shows the new
            // one, so at most one is attached under that tag.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(GENERAL_ALERT_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);

            // The new dialog gets the same megapixel lists this panel received; show(ft, tag) adds
            // the dialog to ft and commits it.
            PictureSizeDialogFragment newFragment = PictureSizeDialogFragment.newInstance(frontCameraMPList, backCameraMPList, title);
            // Create and show the dialog.
            newFragment.show(ft, GENERAL_ALERT_DIALOG_TAG);
        } catch (Exception e) {
            // Any failure, such as a null FragmentManager, is logged with its message instead of
            // being thrown.
            CADMLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Aligns the activity window to the top and sets y to the source's screen top minus
     * dialogHeight minus 50 dp. Example: srcY 900, dialogHeight 300 and 50 dp at density 2 (100
     * px) give y = 500.
     */
    private void setDialogPosition() {

        if (this.source != null) {
            int[] location_source = new int[2];
            this.source.getLocationOnScreen(location_source);

            int srcY = location_source[1];

            Window dialogWindow = this.getActivity().getWindow();
            dialogWindow.setGravity(Gravity.TOP);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.y = srcY - (this.dialogHeight + this.dpToPx(50));

            CADMLog.e(TAG, "sourceY=" + srcY + " dialogHeight=" + this.dialogHeight);

            dialogWindow.setAttributes(lp);

        }
    }

    public int dpToPx(float dp) {
        DisplayMetrics metrics = this.getActivity().getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density, and the int cast truncates; 50 dp at
        // density 3.0 gives 150 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Same id-to-index mapping as the checked ids in the layout: high, med and small give 0, 1
        // and 2 for the camera whose button was checked.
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
