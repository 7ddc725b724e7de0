package com.prilatia.android;

import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.prilatia.android.config.SharedPreferencesConfig.QuickShareChannel;
import com.prilatia.android.device.Device;
import com.prilatia.android.ui.dialogfragment.PictureSizeMenuDialogFragment;
import com.prilatia.android.ui.dialogfragment.QuickShareDialogFregment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panels in ui/dialogfragment and the RotateDialogsLayout that holds them: outside taps,
 * the quick-share row and panel, and the menus' stored choices.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelFragmentsTest extends CameraScreenCase {

    /** RotateDialogsLayout: a tap on a panel's blank part keeps it; a tap outside every panel closes it. */
    @Test
    public void outsideTapClosesPanel() {
        launch();
        openSettings();
        click(R.id.camera_picture_size);
        Rect title = new Rect();
        mActivity.findViewById(R.id.title).getGlobalVisibleRect(title);
        tapAt(title.centerX(), title.centerY());
        assertTrue(shown(R.id.back_high));

        Rect panel = new Rect();
        ((ViewGroup) mActivity.findViewById(R.id.rotatable_dialog_container)).getChildAt(0).getGlobalVisibleRect(panel);
        tapAt(panel.centerX(), panel.bottom + 4);
        assertEquals(0, panels());
    }

    /** AdvancedSettingsDialogFragment: a tap on a row's separator opens nothing, and the rows still open theirs. */
    @Test
    public void separatorTapLeavesTheRowsWorking() {
        launch();
        openSettings();
        click(R.id.auto_selfie_line_separator);
        assertTrue(shown(R.id.checkBox_multi_object));
        click(R.id.camera_picture_size);
        assertTrue(shown(R.id.back_high));
    }

    /** QuickShareDialogFregment as the system recreates it, with no overlay: a pick keeps the app and closes it. */
    @Test
    public void recreatedQuickSharePanelClosesOnAPick() {
        installApp(QuickShareChannel.TWITTER.packageName);
        prefs().setQuickShare(QuickShareChannel.NONE);
        launch();
        mActivity.getFragmentManager().beginTransaction().add(R.id.rotatable_dialog_container, new QuickShareDialogFregment()).commitNow();
        click(R.id.button_twitter);
        assertEquals(QuickShareChannel.TWITTER, prefs().getQuickShare());
        assertEquals(0, panels());
    }

    /** AdvancedSettingsDialogFragment: with no share app the quick-share row is hidden and the choice reset. */
    @Test
    public void noShareAppHidesQuickShareRow() {
        prefs().setQuickShare(QuickShareChannel.GMAIL);
        launch();
        openSettings();
        assertFalse(shown(R.id.quick_share_leyout));
        assertEquals(QuickShareChannel.NONE, prefs().getQuickShare());
    }

    /**
     * AdvancedSettingsDialogFragment and QuickShareDialogFregment: a stored app that is gone falls
     * back to none; the panel offers only installed apps; a pick from the settings returns there.
     */
    @Test
    public void quickShareFromSettingsOffersInstalledApps() {
        installApp(QuickShareChannel.TWITTER.packageName);
        prefs().setQuickShare(QuickShareChannel.FACEBOOK);
        launch();
        openSettings();
        assertTrue(shown(R.id.quick_share_leyout));
        assertEquals(QuickShareChannel.NONE, prefs().getQuickShare());

        click(R.id.quick_share_arrow);
        assertFalse(shown(R.id.checkBox_multi_object));
        assertTrue(shown(R.id.button_twitter));
        assertFalse(shown(R.id.button_facebook));
        assertFalse(shown(R.id.button_gmail));
        assertEquals(R.drawable.none_icon_c, shadowOf(mActivity.findViewById(R.id.button_none).getBackground()).getCreatedFromResId());
        assertEquals(1f, mActivity.findViewById(R.id.button_none).getAlpha(), 0f);
        click(R.id.button_twitter);
        assertEquals(QuickShareChannel.TWITTER, prefs().getQuickShare());
        assertFalse(shown(R.id.button_twitter));
        assertTrue(shown(R.id.checkBox_multi_object));
    }

    /**
     * PictureSizeMenuDialogFragment: the settings show the kept size, the menu checks it again,
     * and OK without a change keeps it.
     */
    @Test
    public void pictureSizeMenuShowsKeptSize() {
        launch();
        openSettings();
        click(R.id.camera_picture_size);
        click(R.id.back_small);
        click(R.id.front_med);
        click(R.id.ok);

        openSettings();
        assertEquals(mActivity.getString(R.string.settings_advanced_pic_size_back, 1.9f), text(R.id.camera_pic_size_back));
        click(R.id.camera_picture_size);
        assertTrue(((RadioButton) mActivity.findViewById(R.id.back_small)).isChecked());
        assertTrue(((RadioButton) mActivity.findViewById(R.id.front_med)).isChecked());
        click(R.id.ok);
        assertEquals(2, prefs().getCameraProperties().getPictureSizeBackCameraPosition());
        assertEquals(1, prefs().getCameraProperties().getPictureSizeFrontCameraPosition());
    }

    /** PictureSizeDialogFragment: the menu's general dialog shows, its content made in onCreateDialog. */
    @Test
    public void pictureSizeGeneralDialogShows() {
        launch();
        openSettings();
        click(R.id.camera_picture_size);
        PictureSizeMenuDialogFragment menu = (PictureSizeMenuDialogFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.rotatable_dialog_container);
        menu.displayGeneralDialog("Sizes", "OK");
        Device.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** VideoQualityMenuDialogFragment: the kept profile is checked again; Cancel keeps it and returns. */
    @Test
    public void videoQualityMenuShowsKeptProfile() {
        launch();
        openSettings();
        click(R.id.video_video_quality);
        click(R.id.back_med);
        click(R.id.ok);

        openSettings();
        click(R.id.video_video_quality);
        assertTrue(((RadioButton) mActivity.findViewById(R.id.back_med)).isChecked());
        click(R.id.back_small);
        click(R.id.cancel);
        assertTrue(shown(R.id.checkBox_multi_object));
        assertEquals(CamcorderProfile.QUALITY_720P, prefs().getLastSelectedBackVideoQuality().quality);
        assertEquals(text(R.id.camera_pic_size_back_video), mActivity.getString(R.string.settings_advanced_video_quality_back)
                + " " + mActivity.getString(R.string.settings_advanced_video_hd));
    }
}
