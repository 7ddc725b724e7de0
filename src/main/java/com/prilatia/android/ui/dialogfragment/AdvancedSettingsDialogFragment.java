/*
 * Builds the advanced settings panel as a plain Fragment. onCreate reads the front and back
 * megapixel lists from its arguments and loads camera properties from SharedPreferencesConfig;
 * onCreateView then fills the picture-size and video-quality labels and binds five checkboxes to
 * their stored preferences. Checkbox changes are written back to SharedPreferencesConfig, with
 * gates for multi-object selection and the SD card, and each box's label and row toggle the box so
 * they reach the same listener. Picture size, video quality, quick share and about clicks go
 * through the synchronized onClick, guarded by mClickActionInProgress. While resumed, the fragment
 * is registered with a RotateDialogsLayout parent, so a click on that parent calls dismiss, which
 * removes the fragment and raises the dontAddPoint flag.
 */
package com.prilatia.android.ui.dialogfragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatia.android.AboutActivity;
import com.prilatia.android.HelpActivity;
import com.prilatia.android.MainActivity;
import com.prilatia.android.R;
import com.prilatia.android.UiController;
import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.ui.RotateDialogsLayout;
import com.prilatia.android.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvancedSettingsDialogFragment extends Fragment implements View.OnClickListener, ParentClickListener {

    /**
     * Bundle keys under which newInstance stores the two megapixel lists and onCreate reads them
     * back.
     */
    private static final String FRONT_CAMERA_MP_LIST = "front_camera_mp_list";
    private static final String BACK_CAMERA_MP_LIST = "back_camera_mp_list";
    /**
     * Megapixel values per picture size, indexed by the picture-size positions stored in
     * CameraProperties to build the current-size labels.
     */
    private ArrayList<Float> frontCameraMPList;
    private ArrayList<Float> backCameraMPList;
    /**
     * Held as fields so setVideoProfileText can write to them; it must run only after onCreateView
     * has assigned them.
     */
    private TextView cameraVideoQualityFront;
    private TextView cameraVideoQualityBack;
    private SharedPreferencesConfig spConfig;
    private CameraProperties cameraProperties;
    /**
     * View the window is placed against in setDialogPosition; it is null after the no-argument
     * constructor, and positioning is then skipped.
     */
    private View source;
    /**
     * In pixels; subtracted, together with a 50dp margin, from the source's screen top to place
     * the window above it.
     */
    private int dialogHeight;
    /**
     * Set to true by dismiss. It is read and replaced only through
     * getAndSetDisablePointSelection.
     */
    private AtomicBoolean dontAddPoint = new AtomicBoolean(false);

    //click flag:
    private volatile boolean mClickActionInProgress;

    /**
     * Public no-argument constructor the framework needs to recreate a fragment; source stays null
     * on that path.
     */
    public AdvancedSettingsDialogFragment() {
    }

    public AdvancedSettingsDialogFragment(View source) {
        this.source = source;
    }

    /**
     * The lists go into the arguments Bundle and so survive recreation, while source lives only in
     * the field and is not restored when the framework rebuilds the fragment.
     */
    public static AdvancedSettingsDialogFragment newInstance(ArrayList<Float> frontCameraMPList, ArrayList<Float> backCameraMPList, View source) {
        AdvancedSettingsDialogFragment fragment = new AdvancedSettingsDialogFragment(source);
        Bundle args = new Bundle();
        args.putSerializable(FRONT_CAMERA_MP_LIST, frontCameraMPList);
        args.putSerializable(BACK_CAMERA_MP_LIST, backCameraMPList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked casts; getArguments must be non-null, so the fragment needs arguments, as
        // newInstance sets, before onCreate runs.
        frontCameraMPList = (ArrayList<Float>) getArguments().getSerializable(FRONT_CAMERA_MP_LIST);
        backCameraMPList = (ArrayList<Float>) getArguments().getSerializable(BACK_CAMERA_MP_LIST);
        spConfig = SharedPreferencesConfig.from(getActivity());
        // Camera properties are read once here; onCreateView takes the picture-size positions from
        // this snapshot.
        cameraProperties = spConfig.getCameraProperties();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container, because the framework adds the returned view itself.
        View mView = inflater.inflate(R.layout.layout_advanced_settings, container, false);

        View cameraPictureSize = mView.findViewById(R.id.camera_picture_size);
        View videoQuality = mView.findViewById(R.id.video_video_quality);

        TextView cameraPictureSizeFront = mView.findViewById(R.id.camera_pic_size_front);
        TextView cameraPictureSizeBack = mView.findViewById(R.id.camera_pic_size_back);

        cameraVideoQualityFront = mView.findViewById(R.id.camera_pic_size_front_video);
        cameraVideoQualityBack = mView.findViewById(R.id.camera_pic_size_back_video);

        final CheckBox multiObjSwitch = mView.findViewById(R.id.checkBox_multi_object);
        final CheckBox mEnableCutEdge = mView.findViewById(R.id.checkBox_objects_on_edge);
        final CheckBox mSaveToSD = mView.findViewById(R.id.checkBox_save_to_sd_card);
        final CheckBox mAutoSelfie = mView.findViewById(R.id.checkBox_auto_selfie);
        final CheckBox mSymmetryGuidance = mView.findViewById(R.id.checkBox_symmetry_guidance);

        ImageView helpMultiObj = mView.findViewById(R.id.multiObjSwitch_question_mark);
        ImageView helpCutEdge = mView.findViewById(R.id.cut_edge_question_mark);
        ImageView helpAutoSelfie = mView.findViewById(R.id.auto_selfie_question_mark);
        ImageView helpSymmetryGuidance = mView.findViewById(R.id.symmetry_guidance_question_mark);

        View aboutApp = mView.findViewById(R.id.about_app);
        aboutApp.setOnClickListener(this);
        final View quickShareLayout = mView.findViewById(R.id.quick_share_leyout);
        final View quickShareLineSeparator = mView.findViewById(R.id.quick_share_line_separator);
        View quickShare = mView.findViewById(R.id.quick_share);
        quickShare.setOnClickListener(this);
        View quickShareIcon = mView.findViewById(R.id.quick_share_icon);
        quickShareIcon.setOnClickListener(this);
        View quickShareArrow = mView.findViewById(R.id.quick_share_arrow);
        quickShareArrow.setOnClickListener(this);
        View quickShareHelp = mView.findViewById(R.id.quick_share_question_mark);
        quickShareHelp.setOnClickListener(this);
        // With no quick share channel available, the row and its separator are hidden and the
        // stored channel is reset to NONE; otherwise a stored channel that is no longer available
        // is reset to NONE before its icon is shown.
        if (!Utils.isQuickShareChannelsAvailable(getActivity())) {
            quickShareLayout.setVisibility(View.GONE);
            quickShareLineSeparator.setVisibility(View.GONE);
            spConfig.setQuickShare(SharedPreferencesConfig.QuickShareChannel.NONE);
        } else {
            if (!Utils.isQuickShareChannelAvailable(spConfig.getQuickShare())) {
                spConfig.setQuickShare(SharedPreferencesConfig.QuickShareChannel.NONE);
            }
            ImageView qsIcon = mView.findViewById(R.id.quick_share_icon);
            // Uses the colorIcon of the channel as stored after the reset above.
            qsIcon.setBackgroundResource(spConfig.getQuickShare().colorIcon);
        }

        // Each call writes only its own label, so the order of back and front does not matter.
        CamcorderProfile backProfile = spConfig.getLastSelectedBackVideoQuality();
        CamcorderProfile frontProfile = spConfig.getLastSelectedFrontVideoQuality();
        setVideoProfileText(backProfile, true);
        setVideoProfileText(frontProfile, false);

        // An SD card counts as present when Utils returns a non-null path; without one the row is
        // hidden and the stored flag is forced to false.
        final boolean sdCardAvailable = Utils.getSdCardPath() != null;
        mSaveToSD.setEnabled(sdCardAvailable);
        if (!sdCardAvailable) {
            mView.findViewById(R.id.sd_card_leyout).setVisibility(View.GONE);
            mView.findViewById(R.id.sd_card_line_separator).setVisibility(View.GONE);
            SharedPreferencesConfig.from(getActivity()).setSaveToSd(false);
        }

        // The stored position indexes that camera's list; e.g. position 2 with the list [2.0, 5.0,
        // 8.0] formats 8.0 into the string. A position outside the list throws
        // IndexOutOfBoundsException.
        cameraPictureSizeFront.setText(getResources().getString(R.string.settings_advanced_pic_size_front, frontCameraMPList.get(cameraProperties.getPictureSizeFrontCameraPosition())));
        cameraPictureSizeBack.setText(getResources().getString(R.string.settings_advanced_pic_size_back, backCameraMPList.get(cameraProperties.getPictureSizeBackCameraPosition())));
        cameraPictureSize.setOnClickListener(this);
        videoQuality.setOnClickListener(this);
        // Each help icon opens HelpActivity with its own screen number, after telling MainActivity
        // not to show its rate dialog; the cast requires the host to be a MainActivity.
        helpMultiObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra(HelpActivity.EXTRA_SCREEN_TO_DISPLAY, 1);
                ((MainActivity) getActivity()).dontShowRateDialog();
                startActivity(intent);
            }
        });
        helpCutEdge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra(HelpActivity.EXTRA_SCREEN_TO_DISPLAY, 2);
                ((MainActivity) getActivity()).dontShowRateDialog();
                ((MainActivity) getActivity()).dontShowRateDialog();
                startActivity(intent);
            }
        });
        helpAutoSelfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra(HelpActivity.EXTRA_SCREEN_TO_DISPLAY, 3);
                ((MainActivity) getActivity()).dontShowRateDialog();
                startActivity(intent);
            }
        });
        helpSymmetryGuidance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                intent.putExtra(HelpActivity.EXTRA_SCREEN_TO_DISPLAY, 4);
                ((MainActivity) getActivity()).dontShowRateDialog();
                startActivity(intent);
            }
        });
        // The boxes are set before any change listener is attached, so this initial load neither
        // writes preferences nor calls toggleSinglePointMode.
        if (SharedPreferencesConfig.from(getActivity()).getIsMultiObjectSelectionEnabled()) {
            multiObjSwitch.setChecked(true);
        } else {
            multiObjSwitch.setChecked(false);
        }

        if (SharedPreferencesConfig.from(getActivity()).getIsCutEdgeEnabled()) {
            mEnableCutEdge.setChecked(true);
        } else {
            mEnableCutEdge.setChecked(false);
        }
        if (SharedPreferencesConfig.from(getActivity()).getIsAutoSelfieEnabled()) {
            mAutoSelfie.setChecked(true);
        } else {
            mAutoSelfie.setChecked(false);
        }
        if (SharedPreferencesConfig.from(getActivity()).getIsSymmetryGuidanceEnabled()) {
            mSymmetryGuidance.setChecked(true);
        } else {
            mSymmetryGuidance.setChecked(false);
        }
        // A stored true checks the box only when a card is present; otherwise the box is left as
        // inflated, and it is disabled and hidden anyway.
        if (SharedPreferencesConfig.from(getActivity()).getSaveToSd()) {
            if (sdCardAvailable) {
                mSaveToSD.setChecked(true);
            }
        } else {
            mSaveToSD.setChecked(false);
        }

        // toggleSinglePointMode receives the inverse of isChecked, and the preference is saved
        // only when it returns true.
        multiObjSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean allowChange = ((MainActivity) getActivity()).toggleSinglePointMode(!isChecked);
                if (allowChange) {
                    SharedPreferencesConfig.from(getActivity()).setMultiObjectSelectionEnabled(isChecked);
                }
            }
        });
        // Tapping the label text or the whole row calls toggle, which fires the listener above
        // just as a tap on the box itself does.
        final View multiObjMenuText = mView.findViewById(R.id.multi_object_menu_option_text);
        multiObjMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiObjSwitch.toggle();
            }
        });
        View multiObjOption = mView.findViewById(R.id.multi_object);
        multiObjOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiObjSwitch.toggle();
            }
        });
        // The cut-edge, auto-selfie and symmetry boxes write their state to preferences on each
        // change, with no gate.
        mEnableCutEdge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesConfig.from(getActivity()).setCutEdgeEnabled(isChecked);
            }
        });
        final View cutEdgeMenuText = mView.findViewById(R.id.object_on_edge_menu_option_text);
        cutEdgeMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnableCutEdge.toggle();
            }
        });

        View cutEdgeOption = mView.findViewById(R.id.object_on_edge);
        cutEdgeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnableCutEdge.toggle();
            }
        });

        mAutoSelfie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesConfig.from(getActivity()).setAutoSelfieEnabled(isChecked);
            }
        });
        final View autoSelfieMenuText = mView.findViewById(R.id.auto_selfie_menu_option_text);
        autoSelfieMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoSelfie.toggle();
            }
        });

        View autoSelfieOption = mView.findViewById(R.id.auto_selfie);
        autoSelfieOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoSelfie.toggle();
            }
        });

        mSymmetryGuidance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesConfig.from(getActivity()).setSymmetryGuidanceEnabled(isChecked);
            }
        });
        final View symmetryMenuText = mView.findViewById(R.id.symmetry_guidance_menu_option_text);
        symmetryMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSymmetryGuidance.toggle();
            }
        });

        View symmetryOption = mView.findViewById(R.id.symmetry_guidance);
        symmetryOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSymmetryGuidance.toggle();
            }
        });

        // sdCardAvailable is captured when the view is created, so a card inserted or removed
        // later is not seen until the view is rebuilt.
        mSaveToSD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (sdCardAvailable)
                    SharedPreferencesConfig.from(getActivity()).setSaveToSd(isChecked);
            }
        });
        final View sdCardMenuText = mView.findViewById(R.id.sd_card_menu_option_text);
        sdCardMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSaveToSD.toggle();
            }
        });
        View sdCardOption = mView.findViewById(R.id.sd_card_leyout);
        sdCardOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSaveToSD.toggle();
            }
        });

        // A tap on a separator reaches the default branch of onClick, which clears the click guard
        // again.
        mView.findViewById(R.id.auto_selfie_line_separator).setOnClickListener(this);
        mView.findViewById(R.id.object_on_edge_line_separator).setOnClickListener(this);
        mView.findViewById(R.id.multi_object_line_separator).setOnClickListener(this);
        mView.findViewById(R.id.quick_share_line_separator).setOnClickListener(this);
        mView.findViewById(R.id.symmetry_line_separator).setOnClickListener(this);
        mView.findViewById(R.id.sd_card_line_separator).setOnClickListener(this);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The guard is cleared here, and by a click that opens nothing. Within one resumed period
        // only the first onClick that opens something takes effect.
        mClickActionInProgress = false;

        // Registration with a RotateDialogsLayout parent is redone on each resume and undone in
        // onPause, so parent clicks dismiss the panel only while it is resumed.
        View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout) rootView.getParent()).addParentClickListener(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so the parent holds no listener to a paused fragment.
        View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout) rootView.getParent()).removeParentClickListener(this);
        }

    }

    @Override
    public synchronized void onClick(View v) {
        if (!mClickActionInProgress) {
            mClickActionInProgress = true;
        } else {
            // ignore double event
            return;
        }

        switch (v.getId()) {
            case R.id.camera_picture_size:
                // The menus open through the host's UI overlay only when the activity implements
                // UiController; otherwise nothing opens and the guard stays set.
                if (getActivity() instanceof UiController) {
                    ((UiController) getActivity()).getUIOverlay().showPictureSizeMenu(getString(R.string.camera_picture_size));
                }
                break;
            case R.id.video_video_quality:
                if (getActivity() instanceof UiController) {
                    ((UiController) getActivity()).getUIOverlay().showVideoQualityMenu(getString(R.string.video_quality));
                }
                break;
            // All four quick share views open the same menu.
            case R.id.quick_share_icon:
            case R.id.quick_share_arrow:
            case R.id.quick_share:
            case R.id.quick_share_question_mark:
                if (getActivity() instanceof UiController) {
                    ((UiController) getActivity()).getUIOverlay().showQuickShareMenu(true, false);
                }
                break;
            // The cast requires the host to be a MainActivity; any other host throws
            // ClassCastException here.
            case R.id.about_app:
                ((MainActivity) getActivity()).dontShowRateDialog();
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            default:
                // A separator opens nothing, so the next click is taken.
                mClickActionInProgress = false;
        }
    }

    @Override
    public void onParentClicked() {
        // Reached through the ParentClickListener registration made in onResume.
        dismiss();
    }

    // ---------<Dialog Methods>-------------------------------------------------------------------
    public void dismiss() {
        // getFragmentManager returns null once the fragment is detached; then only the overlay
        // call and the flag run.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every back stack
            // entry, not only this fragment's; the explicit remove also takes the fragment out
            // when it was added without one, and commitAllowingStateLoss lets that commit run
            // after state has been saved.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        // The overlay is switched off through toggleJalbetiaOverlay(false) only for UiController
        // hosts.
        if (getActivity() instanceof UiController)
            ((UiController) getActivity()).toggleJalbetiaOverlay(false);
        // The flag is raised after closing. A caller consumes it through
        // getAndSetDisablePointSelection.
        dontAddPoint.set(true);
    }

    // ---------</Dialog Methods>------------------------------------------------------------------

    // ---------<Positioning Methods>---------------------------------------------------------------
    private void setDialogPosition() {
        // With TOP gravity, y is the source's screen top minus dialogHeight minus 50dp; e.g. a
        // source at 1200, dialogHeight 400 and 50dp equal to 150px at density 3 give y = 1200 -
        // (400 + 150) = 650.
        if (source == null) return;
        int[] location = new int[2];
        source.getLocationOnScreen(location);
        int sourceY = location[1];

        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.y = sourceY - (dialogHeight + dpToPx(50));
            window.setAttributes(winParams);
        }
    }

    /**
     * Scales dp by the display density and truncates to int; e.g. 50dp at density 2.0 gives 100,
     * and 3.5dp at density 3.0 gives 10 (10.5 truncated). Returns -1 when no activity is attached.
     */
    public int dpToPx(float dp) {
        Activity activity = getActivity();
        if (activity == null)
            return -1;
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }



    /**
     * Builds the label from the localized back or front prefix plus HD for 720p, full HD for
     * 1080p, and otherwise the size string with the frame height, e.g. 480 for a 480-line profile.
     * profile must be non-null.
     */
    private void setVideoProfileText(CamcorderProfile profile, boolean isBack){

        switch (profile.quality) {
            case CamcorderProfile.QUALITY_720P:
                if (isBack) {
                    cameraVideoQualityBack.setText(getResources().getString(R.string.settings_advanced_video_quality_back) + " " + getResources().getString(R.string.settings_advanced_video_hd));
                } else {
                    cameraVideoQualityFront.setText(getResources().getString(R.string.settings_advanced_video_quality_front) + " " + getResources().getString(R.string.settings_advanced_video_hd));
                }
                break;
            case CamcorderProfile.QUALITY_1080P:
                if (isBack) {
                    cameraVideoQualityBack.setText(getResources().getString(R.string.settings_advanced_video_quality_back) + " " + getResources().getString(R.string.settings_advanced_video_full_hd));
                } else {
                    cameraVideoQualityFront.setText(getResources().getString(R.string.settings_advanced_video_quality_front) + " " + getResources().getString(R.string.settings_advanced_video_full_hd));
                }
                break;
            default:
                if (isBack) {
                    cameraVideoQualityBack.setText(getResources().getString(R.string.settings_advanced_video_quality_back) + " " + getResources().getString(R.string.settings_advanced_video_quality_size, profile.videoFrameHeight));
                } else {
                    cameraVideoQualityFront.setText(getResources().getString(R.string.settings_advanced_video_quality_front) + " " + getResources().getString(R.string.settings_advanced_video_quality_size, profile.videoFrameHeight));
                }

                break;
        }
    }

    /**
     * Returns the previous flag and stores dontAdd in one atomic step; calling it with false reads
     * and clears the flag set by dismiss, so each dismissal is reported to a single caller.
     */
    public boolean getAndSetDisablePointSelection(boolean dontAdd) {
        return this.dontAddPoint.getAndSet(dontAdd);
    }

    // ---------</Positioning Methods>-------------------------------------------------------------


}
