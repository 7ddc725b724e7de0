/*
 * Lets the user pick one recording profile for the back camera and one for the front camera, from
 * lists supplied by the hosting CameraController. onCreateView labels radio buttons by position
 * and pre-checks those matching the stored qualities. onCheckedChanged turns each checked button
 * into a list position. OK hands the profiles at both positions to the controller, while Cancel
 * drops them and reopens the advanced settings menu. Both buttons, and an outside tap reported by
 * the parent RotateDialogsLayout, end in dismiss, which also turns the overlay off.
 */
package com.prilatia.android.ui.dialogfragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.os.Bundle;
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
import com.prilatia.android.ui.CameraController;
import com.prilatia.android.ui.RotateDialogsLayout;
import com.prilatia.android.utils.CADMLog;
import com.prilatia.android.utils.Utils;

import java.util.List;

public class VideoQualityMenuDialogFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, ParentClickListener {
	
	private static final String GENERAL_ALERT_DIALOG_TAG = "general_alert_dialog_tag";
	
	private CameraController mCameraController;
	
	private static final String TAG = VideoQualityMenuDialogFragment.class.getSimpleName();
	private static final String KEY_EVENT = "key_event";
    private static final String TITLE = "title";
    private Activity activity;
    
    private RadioGroup radioGroupFront;
	private RadioGroup radioGroupBack;
	
	private SharedPreferencesConfig spConfig;
	/**
	 * Position in cameraProfiles3OnlyBack of the chosen profile. It starts at 0, so if no profile
	 * matches the stored quality, OK applies the first profile in the list.
	 */
	private int backVideoQualitySelected;
	/**
	 * Position in cameraProfiles3OnlyFront, following the same rule: it defaults to 0 when nothing
	 * matches.
	 */
	private int frontVideoQualitySelected;
	
	private List<CamcorderProfile> cameraProfiles3OnlyBack;
	private List<CamcorderProfile> cameraProfiles3OnlyFront;
	
    private String mTitle = null;
    private View mView;
    private View source;
    private int dialogHeight;
    
    private static String FRONT_CAMERA_MP_LIST = "front_camera_mp_list";
    private static String BACK_CAMERA_MP_LIST = "back_camera_mp_list";

    public VideoQualityMenuDialogFragment() {
        super();
    }

    public VideoQualityMenuDialogFragment(View sourceView) {
        super();
        source = sourceView;
    }

    /**
     * The title goes into the arguments Bundle, which the framework keeps with the fragment.
     * sourceView is held only in a field.
     */
    public static VideoQualityMenuDialogFragment newInstance(View sourceView, String title) {
    	VideoQualityMenuDialogFragment f = new VideoQualityMenuDialogFragment(sourceView);
        Bundle args = new Bundle();
        args.putString(TITLE, title);        
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The host must implement CameraController or creation fails. dismiss also casts the host
        // to UiController without a check, so it must implement both.
        if(!(activity instanceof CameraController))
        	throw new IllegalStateException("Activity is not a camera controller!");
        spConfig = SharedPreferencesConfig.from(activity);
        spConfig.getCameraProperties().getHardwareCameraId();
        mCameraController = (CameraController)activity;
        // Turns the overlay on here. The OK path and dismiss turn it off.
        if (activity instanceof UiController) {
		    ((UiController)activity).toggleJalbetiaOverlay(true);
        }
        mTitle = getArguments().getString(TITLE);        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 
        mView = inflater.inflate(R.layout.layout_advanced_settings_menu_pic_size, container, false);
        Point displaySize = Utils.getDefaultDisplaySize(getActivity());
        int screenWidth = displaySize.x;
        // Example: on a 1080 px wide screen with a 48 px margin dimension, the menu is at least
        // 1032 px wide.
        mView.setMinimumWidth(screenWidth - getResources().getDimensionPixelSize(R.dimen.settings_advanced_pic_size_margin));
            
		TextView okBtn = mView.findViewById(R.id.ok);
        TextView cancelBtn = mView.findViewById(R.id.cancel);
        TextView title = mView.findViewById(R.id.title);
        TextView rgTitleBackCamera = mView.findViewById(R.id.back_camera);
        TextView rgTitleFrontCamera = mView.findViewById(R.id.settings_advanced_enable_cut_edge_id);
        radioGroupFront = mView.findViewById(R.id.front_camera_radio_group);
        
        radioGroupBack = mView.findViewById(R.id.back_camera_radio_group);
       
        rgTitleBackCamera.setText(getResources().getString(R.string.settings_advanced_back_camera_video));
        rgTitleFrontCamera.setText(getResources().getString(R.string.settings_advanced_front_camera_video));
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        
        // Profile i fills radio child i. Profiles beyond the group's children are skipped because
        // getChildAt returns null for them. The label is full HD for 1080P, HD for 720P, and
        // otherwise the frame height formatted into a string. Only children that receive a profile
        // are made visible here.
        cameraProfiles3OnlyBack = mCameraController.getCameraProfiles3OnlyBack();
		for(int i = 0; i < cameraProfiles3OnlyBack.size(); i++){
			CamcorderProfile cp = cameraProfiles3OnlyBack.get(i);
			View child = radioGroupBack.getChildAt(i);
			if(child != null){
				if(cp.quality == CamcorderProfile.QUALITY_1080P)
					((RadioButton) child).setText(getActivity().getResources().getString(R.string.settings_advanced_video_full_hd));
				else if(cp.quality == CamcorderProfile.QUALITY_720P)
					((RadioButton) child).setText(getActivity().getResources().getString(R.string.settings_advanced_video_hd));
				else
					((RadioButton) child).setText(getActivity().getResources().getString(R.string.settings_advanced_video_quality_size, cameraProfiles3OnlyBack.get(i).videoFrameHeight));
				child.setVisibility(View.VISIBLE);
				// Matches on the quality constant. If two profiles share a quality, the later one
				// wins, both for the checked button and for the stored index.
				if(cp.quality == spConfig.getLastSelectedBackVideoQuality().quality){
					((RadioButton) child).setChecked(true);
					backVideoQualitySelected = i;
				}
			}			
        }

        // Same labelling and matching as for the back camera, using the front list and the stored
        // front quality.
        cameraProfiles3OnlyFront = mCameraController.getCameraProfiles3OnlyFront();
		for(int i = 0; i < cameraProfiles3OnlyFront.size(); i++){
			CamcorderProfile cp = cameraProfiles3OnlyFront.get(i);
			View child = radioGroupFront.getChildAt(i);
			if(child != null){
				if(cp.quality == CamcorderProfile.QUALITY_1080P)
					((RadioButton) child).setText(getActivity().getResources().getString(R.string.settings_advanced_video_full_hd));
				else if(cp.quality == CamcorderProfile.QUALITY_720P)
					((RadioButton) child).setText(getActivity().getResources().getString(R.string.settings_advanced_video_hd));
				else
					((RadioButton) child).setText(getActivity().getResources().getString(R.string.settings_advanced_video_quality_size, cameraProfiles3OnlyFront.get(i).videoFrameHeight));
				child.setVisibility(View.VISIBLE);
				if(cp.quality == spConfig.getLastSelectedFrontVideoQuality().quality){
					((RadioButton) child).setChecked(true);
					frontVideoQualitySelected = i;
				}
			}			
        }       
        
        // Listeners are attached after the pre-checks, so setChecked during setup does not call
        // onCheckedChanged. The loops record the indices themselves.
        radioGroupFront.setOnCheckedChangeListener(this);
        radioGroupBack.setOnCheckedChangeListener(this);
        
        title.setText(mTitle);
        
        return mView;
    }

    /**
     * Cancel applies nothing. dismiss turns the overlay off first, and then the advanced settings
     * menu is shown again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel:
            dismiss();
            Activity activity = getActivity();
            if (activity != null && activity instanceof UiController) {
                ((UiController) activity).getUIOverlay().showAdvancedSettingsMenu();
            }
            break;

        case R.id.ok:
        	// get on an empty profile list throws IndexOutOfBoundsException, so both lists must
        	// hold at least one profile when OK is tapped.
        	mCameraController.setBackCameraVideoProfile(cameraProfiles3OnlyBack.get(backVideoQualitySelected));
        	mCameraController.setFrontCameraVideoProfile(cameraProfiles3OnlyFront.get(frontVideoQualitySelected));
        	// All switch cases share one block, so this assigns the local declared in the cancel
        	// case, not the field. dismiss still uses the activity captured in onCreate.
        	activity = getActivity();
        	if (activity != null && activity instanceof UiController) {
                ((UiController) activity).toggleJalbetiaOverlay(false);
            }
        	dismiss();
            break;
        }
    }
    
    /**
     * Pops every back stack entry, then removes this fragment with a commit allowed after state is
     * saved. It uses the activity captured in onCreate rather than getActivity.
     */
    public void dismiss() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
		}
		((UiController)activity).toggleJalbetiaOverlay(false);
		if(((UiController)activity).getUIOverlay() != null && ((UiController)activity).getUIOverlay().getAdvancedSettingsDialogFragment() != null){
			((UiController)activity).getUIOverlay().getAdvancedSettingsDialogFragment().getAndSetDisablePointSelection(true);
		}
	}

    /**
     * dismiss the menu if we click outside of it, the click is reported by the parent {@link RotateDialogsLayout}
     */
    @Override
    public void onResume(){
        super.onResume();

        // attach click listener when fragment is resumed
        final View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout)rootView.getParent()).addParentClickListener(this);

        }
    }

   

    /**
     * Removes the outside-tap registration made in onResume, so a paused menu gets no parent
     * clicks.
     */
    @Override
    public void onPause() {
        super.onPause();
        // remove ParentClickListener when fragment is paused
        final View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
          ((RotateDialogsLayout)rootView.getParent()).removeParentClickListener(this);
        }
    }


    /**
     * An outside tap applies no profile, unlike OK, and does not reopen the settings menu, unlike
     * Cancel.
     */
    @Override
    public void onParentClicked() {
        dismiss();
    }
    
    private void setDialogPosition() {
		if (source != null) {
			int [] loc = new int[2];
    		source.getLocationOnScreen(loc);
            int sourceY = loc[1];
            
            Window window = getActivity().getWindow();
            
            // Put dialog in specific place (top)
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams wlp = window.getAttributes();
            
            wlp.y = sourceY - (dialogHeight + dpToPx(50)) ;
            CADMLog.e(TAG, "sourceY=" + sourceY + " dialogHeight=" + dialogHeight);
            window.setAttributes(wlp);
		}
	}

    /**
     * The result is cast to int, which drops any fraction. Example: 50 dp at density 2.0 gives 100
     * px.
     */
    public int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
	}
    
    /**
     * Each id sets the position within its own camera's list, and OK applies the profile at that
     * position. Example: checking back_med sets backVideoQualitySelected to 1, so OK applies
     * cameraProfiles3OnlyBack.get(1). Any other id leaves both indices unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	if (checkedId == R.id.front_high) {
    		frontVideoQualitySelected = 0;
    	}
    	else if (checkedId == R.id.front_med) {
    		frontVideoQualitySelected = 1;
    	}
    	else if (checkedId == R.id.front_small) {
    		frontVideoQualitySelected = 2;
    	}
    	
    	else if (checkedId == R.id.back_high) {
    		backVideoQualitySelected = 0;
    	}
    	else if (checkedId == R.id.back_med) {
    		backVideoQualitySelected = 1;
    	}
    	else if (checkedId == R.id.back_small) {
    		backVideoQualitySelected = 2;
    	}
    }
}
