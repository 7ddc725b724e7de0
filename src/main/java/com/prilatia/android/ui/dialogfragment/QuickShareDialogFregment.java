/*
 * Shows a panel of quick share channel buttons and saves the one the user taps as the quick share
 * preference. When the view is built, Utils decides which channels are hidden, every button is
 * dimmed, and only the stored channel, or the none button, is drawn at full opacity with its
 * alternate background. A tap on a channel button saves that channel and calls dismiss. An outside
 * tap reported by the parent RotateDialogsLayout while the panel is resumed also calls dismiss.
 * dismiss clears the fragment back stack, reports the saved channel to InnerTracker, then either
 * reopens the advanced settings menu or turns the overlay off.
 */
package com.prilatia.android.ui.dialogfragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.prilatia.android.AboutActivity;
import com.prilatia.android.MainActivity;
import com.prilatia.android.R;
import com.prilatia.android.UIControllersOverlay;
import com.prilatia.android.UiController;
import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.config.SharedPreferencesConfig.QuickShareChannel;
import com.prilatia.android.ui.RotateDialogsLayout;
import com.prilatia.android.utils.InnerTracker;
import com.prilatia.android.utils.Utils;

public class QuickShareDialogFregment extends Fragment implements View.OnClickListener, ParentClickListener {

    private static final String TAG = QuickShareDialogFregment.class.getSimpleName();

    private SharedPreferencesConfig spConfig;
    private int dialogHeight;

    private final boolean returnToSettings; // true - go back to settings menu; false - just close
    /**
     * Null when the no-argument constructor is used. dismiss calls showAdvancedSettingsMenu on it
     * whenever returnToSettings is true, so a caller passing true must also pass a non-null
     * overlay.
     */
    private final UIControllersOverlay uiControllersOverlay;
    /**
     * Gates onClick so that only the first click after each onResume acts. onResume is the only
     * place that clears it. The field is volatile and onClick is synchronized.
     */
    private volatile boolean mClickActionInProgress;

    private boolean firstTime;

    /**
     * The system recreates the panel through this constructor. With no uiControllersOverlay there
     * are no settings to go back to, so dismiss just closes.
     */
    public QuickShareDialogFregment() {
        super();
        uiControllersOverlay = null;
        returnToSettings = false;
    }

    public QuickShareDialogFregment(UIControllersOverlay uiControllersOverlay, boolean returnToSettings, boolean firstTime) {
        super();
        this.uiControllersOverlay = uiControllersOverlay;
        this.returnToSettings = returnToSettings;
        this.firstTime = firstTime;
    }

    /**
     * The Bundle stays empty: the three values live only in fields set by the constructor, so a
     * fragment rebuilt by the system loses them.
     */
    public static QuickShareDialogFregment newInstance(UIControllersOverlay uiControllersOverlay, boolean returnToSettings, boolean firstTime) {
        QuickShareDialogFregment f = new QuickShareDialogFregment(uiControllersOverlay, returnToSettings, firstTime);
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after attach, so getActivity is non-null. The view setup, every click handler and
        // dismiss all read and write the choice through this one instance.
        spConfig = SharedPreferencesConfig.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.layout_quick_share_settings, container, false);

        ImageButton facebook = mView.findViewById(R.id.button_facebook);
        ImageButton instagram = mView.findViewById(R.id.button_instagram);
        ImageButton gmail = mView.findViewById(R.id.button_gmail);
        ImageButton whatsapp = mView.findViewById(R.id.button_whatsapp);
        ImageButton twitter = mView.findViewById(R.id.button_twitter);
        ImageButton none = mView.findViewById(R.id.button_none);

        // selectedChannel is the channel to highlight. Each channel that is not available is
        // hidden. If it was the stored choice, both the preference and selectedChannel fall back to
        // NONE, so the highlight never lands on a hidden button.
        QuickShareChannel selectedChannel = spConfig.getQuickShare();

        /* here set buttons availability */
        if (! Utils.isQuickShareChannelAvailable(QuickShareChannel.FACEBOOK) ) {
            facebook.setVisibility(View.GONE);
            if(selectedChannel == QuickShareChannel.FACEBOOK){
            	spConfig.setQuickShare(QuickShareChannel.NONE);
            	selectedChannel = QuickShareChannel.NONE;
            }
        }
        if (! Utils.isQuickShareChannelAvailable(QuickShareChannel.INSTAGRAM) ) {
            instagram.setVisibility(View.GONE);
            if(selectedChannel == QuickShareChannel.INSTAGRAM){
            	spConfig.setQuickShare(QuickShareChannel.NONE);
            	selectedChannel = QuickShareChannel.NONE;
            }
        }
        if (! Utils.isQuickShareChannelAvailable(QuickShareChannel.GMAIL) ) {
            gmail.setVisibility(View.GONE);
            if(selectedChannel == QuickShareChannel.GMAIL){
            	spConfig.setQuickShare(QuickShareChannel.NONE);
            	selectedChannel = QuickShareChannel.NONE;
            }
        }
        // Example: if TWITTER is stored and Utils reports it unavailable, the button is hidden and
        // the preference becomes NONE. The switch below then highlights the none button.
        if (! Utils.isQuickShareChannelAvailable(QuickShareChannel.TWITTER) ) {
            twitter.setVisibility(View.GONE);
            if(selectedChannel == QuickShareChannel.TWITTER){
            	spConfig.setQuickShare(QuickShareChannel.NONE);
            	selectedChannel = QuickShareChannel.NONE;
            }
        }
        if (! Utils.isQuickShareChannelAvailable(QuickShareChannel.WAHTSAPP) ) {
            whatsapp.setVisibility(View.GONE);
            if(selectedChannel == QuickShareChannel.WAHTSAPP){
            	spConfig.setQuickShare(QuickShareChannel.NONE);
            	selectedChannel = QuickShareChannel.NONE;
            }
        }
        // Every button starts dimmed, hidden ones included. The switch then raises exactly one
        // visible button to full opacity and gives it its alternate background.
        final float disabledAlpha = 0.6f;
        facebook.setAlpha(disabledAlpha);
        gmail.setAlpha(disabledAlpha);
        instagram.setAlpha(disabledAlpha);
        twitter.setAlpha(disabledAlpha);
        whatsapp.setAlpha(disabledAlpha);
        none.setAlpha(disabledAlpha);

        // Any value without its own case, NONE included, highlights the none button.
        switch (selectedChannel) {
        case FACEBOOK:
            facebook.setBackgroundResource(R.drawable.facebook_icon_c);
            facebook.setAlpha(1f);
            break;
        case GMAIL:
            gmail.setBackgroundResource(R.drawable.gmail_icon_c);
            gmail.setAlpha(1f);
            break;
        case INSTAGRAM:
            instagram.setBackgroundResource(R.drawable.instagram_icon_c);
            instagram.setAlpha(1f);
            break;
        case TWITTER:
            twitter.setBackgroundResource(R.drawable.twitter_icon_c);
            twitter.setAlpha(1f);
            break;
        case WAHTSAPP:
            whatsapp.setBackgroundResource(R.drawable.whatsapp_icon_c);
            whatsapp.setAlpha(1f);
            break;
        default:
            none.setBackgroundResource(R.drawable.none_icon_c);
            none.setAlpha(1f);
            break;
        }
        
        // Each channel listener saves first and then calls dismiss. This order matters because
        // dismiss reads the preference back to send it to the tracker.
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spConfig.setQuickShare(QuickShareChannel.FACEBOOK);
                dismiss();
            }
        });

        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spConfig.setQuickShare(QuickShareChannel.INSTAGRAM);
                dismiss();
            }
        });        

        gmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spConfig.setQuickShare(QuickShareChannel.GMAIL);
                dismiss();
            }
        });        

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spConfig.setQuickShare(QuickShareChannel.WAHTSAPP);
                dismiss();
            }
        });        

        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spConfig.setQuickShare(QuickShareChannel.TWITTER);
                dismiss();
            }
        });        

        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spConfig.setQuickShare(QuickShareChannel.NONE);
                dismiss();
            }
        });        

        
        // setup buttons
        mView.findViewById(R.id.quick_share_buttons_layout).setOnClickListener(this);
        // These layout regions share the fragment's onClick. Setting a listener also makes each
        // one clickable, so taps on them are handled here and do not reach the views behind.
        mView.findViewById(R.id.quick_share_settings_text).setOnClickListener(this);
        mView.findViewById(R.id.quick_share_space_down).setOnClickListener(this);
        mView.findViewById(R.id.quick_share_space_up).setOnClickListener(this);

        return mView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Allows one click action again each time the panel comes back to the foreground.
        mClickActionInProgress = false;
        // attach click listener when fragment is resumed
        final View rootView = getView();
        // Registers for outside taps only when the parent is a RotateDialogsLayout. onPause
        // removes the same registration, so the two must stay paired.
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout) rootView.getParent()).addParentClickListener(this);
            
        }
        // Turns the overlay on. dismiss turns it off only on the path that does not return to
        // settings.
        if(getActivity() instanceof UiController){
            ((UiController) getActivity()).toggleJalbetiaOverlay(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove ParentClickListener when fragment is paused
        final View rootView = getView();
        if (rootView != null && rootView.getParent() instanceof RotateDialogsLayout) {
            ((RotateDialogsLayout) rootView.getParent()).removeParentClickListener(this);
        }
    }

    /**
     * Only the first click after onResume reaches the switch. The picture size and video quality
     * cases open their menus through the activity's UI overlay, and only when the activity is a
     * UiController. The about case starts AboutActivity. An id with no case, including the four
     * regions registered in onCreateView, does nothing but still sets the flag.
     */
    @Override
    public synchronized void onClick(View v) {
        if (mClickActionInProgress) { return; }
        mClickActionInProgress = true;
        switch (v.getId()) {
        case R.id.camera_picture_size:
            if (getActivity() instanceof UiController) {
                ((UiController) getActivity()).getUIOverlay().showPictureSizeMenu(getString(R.string.camera_picture_size));
            }
            break;

        case R.id.video_video_quality:
            if (getActivity() instanceof UiController) {
                ((UiController) getActivity()).getUIOverlay().showVideoQualityMenu(getString(R.string.video_quality));
            }
            break;

        case R.id.about_app:
            Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
            aboutIntent.putExtra("screen_to_display", 2);
            startActivity(aboutIntent);
            break;
        }
    }


    /**
     * Called by the parent RotateDialogsLayout while the registration from onResume is active. An
     * outside tap closes the panel the same way a channel tap does, but keeps the stored choice
     * unchanged.
     */
    @Override
    public void onParentClicked() {
        dismiss();
    }


    /**
     * popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every back stack entry. The
     * fragment is then removed with a commit that is allowed after state is saved. The tracker
     * reads the preference at this point, so it reports what the caller just stored, or the
     * unchanged choice on an outside tap.
     */
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        InnerTracker.sendSimple("quick share selected", spConfig.getQuickShare().name());
        // The else branch casts the activity to MainActivity without a check, so a panel that does
        // not return to settings must be hosted by MainActivity.
        if (returnToSettings) {
            uiControllersOverlay.showAdvancedSettingsMenu();
        }
        else {
            ((MainActivity) getActivity()).toggleJalbetiaOverlay(false);
        }
        // Runs on both branches, and is skipped when the overlay is null or it has no advanced
        // settings fragment.
        if (uiControllersOverlay != null && uiControllersOverlay.getAdvancedSettingsDialogFragment() != null) {
            uiControllersOverlay.getAdvancedSettingsDialogFragment().getAndSetDisablePointSelection(true);
        }
    }

}
