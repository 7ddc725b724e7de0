/*
 * Keeps the app's camera and feature settings in one private SharedPreferences file and exposes
 * typed getters and setters over it. A single instance is created lazily by from() using the
 * application context; it holds the SharedPreferences handle and a Gson instance that the
 * JSON-based methods share. Most setters open an editor, write one key and commit synchronously,
 * while setCameraProperties writes a group of keys and applies them asynchronously.
 * getCameraProperties rebuilds an object from that group only when its required keys are present.
 * Lists of up to three values per camera are spread over fixed slot keys and read back in slot
 * order, with null standing for nothing stored.
 */
package com.prilatia.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.text.TextUtils;

import com.prilatia.android.R;
import com.prilatia.android.data.model.local.CameraProperties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle shared preferences
 *
 */
public class SharedPreferencesConfig {

    /**
     * Key names are part of the stored data: renaming any of these constants orphans values
     * already saved under the old string, and readers then see their defaults.
     */
    public static final String PREFERENCE_KEY_IS_VIDEO = "PREFERENCE_KEY_IS_VIDEO";
    private static final String LOG_TAG = SharedPreferencesConfig.class
            .getSimpleName();
    private static final String PREFERENCES_APPLICATION_CONFIGURATIONS = "preferences_application_configurations";
    private static final String PREFERENCES_KEY_SELECTED_BACK_CAMCORDERPROFILE = "preferences_key_selected_back_camcorderprofile";
    private static final String PREFERENCES_KEY_SELECTED_FRONT_CAMCORDERPROFILE = "preferences_key_selected_front_camcorderprofile";
    private static final String PREFERENCES_KEY_IS_APP_FIRST_RUN = "preferences_key_is_app_first_run";
    private static final String PREFERENCES_KEY_BACK_PIC_SIZE = "preferences_key_back_pic_size";
    private static final String PREFERENCES_KEY_BACK_PIC_SIZE_WIDTH = "preferences_key_back_pic_size_width";
    private static final String PREFERENCES_KEY_BACK_PIC_SIZE_HEIGHT = "preferences_key_back_pic_size_height";
    private static final String PREFERENCES_KEY_FRONT_PIC_SIZE = "preferences_key_front_pic_size";
    private static final String PREFERENCES_KEY_FRONT_PIC_SIZE_WIDTH = "preferences_key_front_pic_size_width";
    private static final String PREFERENCES_KEY_FRONT_PIC_SIZE_HEIGHT = "preferences_key_front_pic_size_height";

    private static final String PREFERENCES_KEY_FRONT_PIC_SIZE_POSITION = "preferences_key_front_pic_size_position";
    private static final String PREFERENCES_KEY_BACK_PIC_SIZE_POSITION = "preferences_key_back_pic_size_position";

    public static final String PREFERENCES_KEY_CAPTURED_FULL_FILE_NAME = "preferences_key_captured_full_file_name";
    public static final String PREFERENCES_KEY_FLASH_MODE_BACK = "preferences_key_flash_mode_back";
    public static final String PREFERENCES_KEY_FLASH_MODE_VIDEO_BACK = "preferences_key_flash_mode_video_back";
    public static final String PREFERENCES_KEY_FLASH_MODE_FRONT = "preferences_key_flash_mode_front";
    public static final String PREFERENCES_KEY_FLASH_MODE_VIDEO_FRONT = "preferences_key_flash_mode_video_front";
    public static final String PREFERENCES_KEY_HARDWARE_CAMERA_ID = "preferences_key_hardware_camera_id";
    public static final String PREFERENCES_KEY_SCENE_MODE = "preferences_key_scene_mode";
    public static final String PREFERENCES_KEY_GRID_MODE = "preferences_key_grid_mode";
    public static final String PREFERENCES_KEY_IS_AUTO_SELFIE_ENABLED = "preferences_key_is_auto_selfie_enabled";
    public static final String PREFERENCES_KEY_PROMOTION_FOR_CODE = "preferences_key_promotion_for_code";
    public static final String PREFERENCES_KEY_USE_DEVICE_ORIENTATION = "preferences_key_use_device_orientation";
    public static final String PREFERENCES_KEY_PICTURE_COUNTER = "preferences_key_picture_counter";
    /**
     * Prefix only; a caller-supplied tag is appended to form one key per event, for example prefix
     * plus "share".
     */
    public static final String PREFERENCES_KEY_EVENTS_SENT = "preferences_key_events_sent_";
    public static final String PREFERENCES_KEY_SWITCH_EVENT = "preferences_key_switch_event_";

    /**
     * Lazily created by from(); once set it is reused for the rest of the process.
     */
    private static SharedPreferencesConfig sSPInstance = null;
    private final Type sizeListTypeToken = new TypeToken<ArrayList<Camera.Size>>() {
    }.getType();
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private Gson gsonParser;
    private boolean isAutoSelfieEnabled;
    private boolean isSymmetryGuidanceEnabled;
    private final Type floatListTypeToken = new TypeToken<ArrayList<Float>>() {
    }.getType();

    /**
     * Private so that from() is the only way to build an instance; every method reads and writes
     * the same named preferences file in private mode.
     */
    private SharedPreferencesConfig(Context context) {
        gsonParser = new Gson();
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(
                PREFERENCES_APPLICATION_CONFIGURATIONS, Context.MODE_PRIVATE);
    }

    /**
     * The null check outside the lock keeps the common path lock-free, and the second check inside
     * the lock stops two racing first calls from building two instances. Only the application
     * context is kept, so an Activity passed in is not retained. The context argument of later
     * calls is ignored once the instance exists.
     */
    public static SharedPreferencesConfig from(Context context) {
        if (sSPInstance == null) {
            synchronized (SharedPreferencesConfig.class) {
                if (sSPInstance == null) {
                    sSPInstance = new SharedPreferencesConfig(context.getApplicationContext());
                }
            }
        }
        return sSPInstance;
    }


    /**
     * Nothing else in this class clears this flag, so a value set to false stays until the app
     * data is cleared.
     */
    public void setIsAppFirstRun(boolean isAppFirstRun) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_IS_APP_FIRST_RUN, isAppFirstRun);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install reports a first run until setIsAppFirstRun(false) is
     * called.
     */
    public boolean getIsAppFirstRun() {
        return mSharedPreferences.getBoolean(PREFERENCES_KEY_IS_APP_FIRST_RUN, true);
    }

    /**
     * Writes both flash modes for both cameras, the scene and grid settings, all four picture
     * dimensions and both list positions. These are the keys getCameraProperties reads back.
     */
    public void setCameraProperties(CameraProperties cameraProperties) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_KEY_FLASH_MODE_BACK, cameraProperties.getFlashMode(Camera.CameraInfo.CAMERA_FACING_BACK));
        editor.putString(PREFERENCES_KEY_FLASH_MODE_VIDEO_BACK, cameraProperties.getFlashModeVideo(Camera.CameraInfo.CAMERA_FACING_BACK));
        editor.putString(PREFERENCES_KEY_FLASH_MODE_FRONT, cameraProperties.getFlashMode(Camera.CameraInfo.CAMERA_FACING_FRONT));
        editor.putString(PREFERENCES_KEY_FLASH_MODE_VIDEO_FRONT, cameraProperties.getFlashModeVideo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        editor.putInt(PREFERENCES_KEY_HARDWARE_CAMERA_ID, cameraProperties.getHardwareCameraId());
        editor.putString(PREFERENCES_KEY_SCENE_MODE, cameraProperties.getSceneMode());
        editor.putBoolean(PREFERENCES_KEY_GRID_MODE, cameraProperties.isGridMode());
        editor.putInt(PREFERENCES_KEY_BACK_PIC_SIZE_WIDTH, cameraProperties.getPictureSizeBackCameraWidth());
        editor.putInt(PREFERENCES_KEY_BACK_PIC_SIZE_HEIGHT, cameraProperties.getPictureSizeBackCameraHeight());
        editor.putInt(PREFERENCES_KEY_FRONT_PIC_SIZE_WIDTH, cameraProperties.getPictureSizeFrontCameraWidth());
        editor.putInt(PREFERENCES_KEY_FRONT_PIC_SIZE_HEIGHT, cameraProperties.getPictureSizeFrontCameraHeight());

        editor.putInt(PREFERENCES_KEY_FRONT_PIC_SIZE_POSITION, cameraProperties.getPictureSizeFrontCameraPosition());
        editor.putInt(PREFERENCES_KEY_BACK_PIC_SIZE_POSITION, cameraProperties.getPictureSizeBackCameraPosition());

        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getCameraProperties call right after this already sees the new values.
        editor.apply();
    }

    /**
     * Rebuilds the camera settings saved by setCameraProperties. Returns null when the required
     * fields are not all stored, for example on first run or after cleanCameraProperties.
     */
    public CameraProperties getCameraProperties() {
        CameraProperties cameraProperties = null;

        String backFlashMode = mSharedPreferences.getString(PREFERENCES_KEY_FLASH_MODE_BACK,
                "");
        String backVideoFlashMode = mSharedPreferences.getString(PREFERENCES_KEY_FLASH_MODE_VIDEO_BACK,
                "");

        int hardwareCameraId = mSharedPreferences.getInt(PREFERENCES_KEY_HARDWARE_CAMERA_ID,
                -1);
        String sceneMode = mSharedPreferences.getString(PREFERENCES_KEY_SCENE_MODE,
                "");
        boolean gridMode = mSharedPreferences.getBoolean(PREFERENCES_KEY_GRID_MODE,
                false);

        int backCameraPictureSizeWidth = mSharedPreferences.getInt(PREFERENCES_KEY_BACK_PIC_SIZE_WIDTH, -1);
        int backCameraPictureSizeHeight = mSharedPreferences.getInt(PREFERENCES_KEY_BACK_PIC_SIZE_HEIGHT, -1);

        int frontCameraPictureSizeWidth = mSharedPreferences.getInt(PREFERENCES_KEY_FRONT_PIC_SIZE_WIDTH, -1);
        int frontCameraPictureSizeHeight = mSharedPreferences.getInt(PREFERENCES_KEY_FRONT_PIC_SIZE_HEIGHT, -1);

        String frontPictureSize = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_PIC_SIZE, null);
        String backPictureSize = mSharedPreferences.getString(PREFERENCES_KEY_BACK_PIC_SIZE, null);

        int frontPictureSizePosition = mSharedPreferences.getInt(PREFERENCES_KEY_FRONT_PIC_SIZE_POSITION, -1);
        int backPictureSizePosition = mSharedPreferences.getInt(PREFERENCES_KEY_BACK_PIC_SIZE_POSITION, -1);

        // These four keys decide whether anything is returned; -1 and empty strings are the
        // "missing" markers chosen by the defaults above. cleanCameraProperties removes two of
        // them, so after it this check fails and the method returns null.
        if (!TextUtils.isEmpty(backFlashMode)
                && !TextUtils.isEmpty(backVideoFlashMode)
                && hardwareCameraId != -1
                && !TextUtils.isEmpty(sceneMode)
                ) {

            cameraProperties = new CameraProperties(backFlashMode, backVideoFlashMode, hardwareCameraId, sceneMode, gridMode);
            // Front flash modes are not required; if they were never stored, the empty-string
            // default is passed to the setters.
            String frontFlashMode = mSharedPreferences.getString(PREFERENCES_KEY_FLASH_MODE_FRONT,
                    "");
            cameraProperties.setFlashMode(frontFlashMode, Camera.CameraInfo.CAMERA_FACING_FRONT);

            String frontFlashModeVideo = mSharedPreferences.getString(PREFERENCES_KEY_FLASH_MODE_VIDEO_FRONT,
                    "");
            cameraProperties.setFlashModeVideo(frontFlashModeVideo, Camera.CameraInfo.CAMERA_FACING_FRONT);

            // Sizes are restored only as a set: if any one of the four dimensions is still -1,
            // none of them are applied, and neither are the positions.
            if(backCameraPictureSizeWidth != -1 && backCameraPictureSizeHeight != -1
                    && frontCameraPictureSizeWidth != -1 && frontCameraPictureSizeHeight != -1){
                cameraProperties.setPictureSizeBackCameraWidth(backCameraPictureSizeWidth);
                cameraProperties.setPictureSizeBackCameraHeight(backCameraPictureSizeHeight);
                cameraProperties.setPictureSizeFrontCameraWidth(frontCameraPictureSizeWidth);
                cameraProperties.setPictureSizeFrontCameraHeight(frontCameraPictureSizeHeight);

                // Positions are applied whenever the sizes are, even if a position itself was
                // never stored and is still -1.
                cameraProperties.setPictureSizeFrontCameraPosition(frontPictureSizePosition);
                cameraProperties.setPictureSizeBackCameraPosition(backPictureSizePosition);
            }

        }

        return cameraProperties;
    }


    /**
     * The profile is stored as Gson JSON, so its fields are copied by reflection rather than
     * through CamcorderProfile's own API.
     */
    public void setLastSelectedBackVideoQuality(CamcorderProfile selectedBackCamcorderProfile) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        String selectedBackCamcorderProfileStr = gsonParser.toJson(selectedBackCamcorderProfile);
        editor.putString(PREFERENCES_KEY_SELECTED_BACK_CAMCORDERPROFILE, selectedBackCamcorderProfileStr);
        editor.commit();
    }

    /**
     * When nothing is stored the string is null, and Gson's fromJson returns null for null input,
     * so callers get null rather than an exception.
     */
    public CamcorderProfile getLastSelectedBackVideoQuality() {
        String selectedBackCamcorderProfileStr = mSharedPreferences.getString(PREFERENCES_KEY_SELECTED_BACK_CAMCORDERPROFILE, null);
        return gsonParser.fromJson(selectedBackCamcorderProfileStr, CamcorderProfile.class);
    }

    public void setLastSelectedFrontVideoQuality(CamcorderProfile selectedFrontCamcorderProfile) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        String selectedFrontCamcorderProfileStr = gsonParser.toJson(selectedFrontCamcorderProfile);
        editor.putString(PREFERENCES_KEY_SELECTED_FRONT_CAMCORDERPROFILE, selectedFrontCamcorderProfileStr);
        editor.commit();
    }

    public CamcorderProfile getLastSelectedFrontVideoQuality() {
        String selectedFrontCamcorderProfileStr = mSharedPreferences.getString(PREFERENCES_KEY_SELECTED_FRONT_CAMCORDERPROFILE, null);
        return gsonParser.fromJson(selectedFrontCamcorderProfileStr, CamcorderProfile.class);
    }

    /**
     * Removes only the back flash mode and the camera id, which is enough to make
     * getCameraProperties return null; the other camera keys stay on disk.
     */
    public void cleanCameraProperties() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(PREFERENCES_KEY_FLASH_MODE_BACK);
        editor.remove(PREFERENCES_KEY_HARDWARE_CAMERA_ID);
        editor.commit();
    }

    public void setCapturedFullFileName(String capturedFullFileName) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFERENCES_KEY_CAPTURED_FULL_FILE_NAME, capturedFullFileName);
        editor.commit();
    }

    public String getCapturedFullFileName() {
        final String capturedFullFileName = mSharedPreferences.getString(PREFERENCES_KEY_CAPTURED_FULL_FILE_NAME, "");
        // An empty stored string and an absent key both come back as null, so callers only need a
        // null check.
        return TextUtils.isEmpty(capturedFullFileName) ? null : capturedFullFileName;
    }

    public void cleanCapturedFullFileName() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(PREFERENCES_KEY_CAPTURED_FULL_FILE_NAME);
        editor.commit();
    }
    /**
     * Stored under the public PREFERENCE_KEY_IS_VIDEO key, so other code holding this constant can
     * read the same flag.
     */
    public void saveIsVideoPreferenceKey(boolean isVideoState) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_IS_VIDEO, isVideoState);
        editor.commit();
    }

    /**
     * Defaults to false when the flag has never been saved.
     */
    public boolean getIsVideoPreferenceKey() {
        return mSharedPreferences.getBoolean(PREFERENCE_KEY_IS_VIDEO, false);
    }

    public void saveFocusPreferenceKey(boolean is_video) {
    }

    /**
     * Keys declared from here on sit next to the accessors that use them; each of these flags
     * defaults to false when read.
     */
    public static final String PREFERENCES_KEY_IS_MULTI_OBJECT_SELECTION_ENABLED = "preferences_key_is_multi_object_selection_enabled";


    public void setMultiObjectSelectionEnabled(boolean isMultiObjectSelectionEnabled) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_IS_MULTI_OBJECT_SELECTION_ENABLED, isMultiObjectSelectionEnabled);
        editor.commit();
    }

    public boolean getIsMultiObjectSelectionEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_KEY_IS_MULTI_OBJECT_SELECTION_ENABLED, false);
    }

    public static final String PREFERENCES_KEY_IS_CUT_EDGE_ENABLED = "preferences_key_is_cut_edge_enabled";
    public void setCutEdgeEnabled(boolean isCutEdgeEnabled) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_IS_CUT_EDGE_ENABLED, isCutEdgeEnabled);
        editor.commit();
    }
    public boolean getIsCutEdgeEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_KEY_IS_CUT_EDGE_ENABLED, false);
    }



    public static final String PREFERENCES_KEY_IS_SAVE_TO_SD_CARD = "preferences_key_is_save_to_sd_card";
    public void setSaveToSd(boolean saveToSD) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_IS_SAVE_TO_SD_CARD, saveToSD);
        editor.commit();
    }
    public boolean getSaveToSd() {
        return mSharedPreferences.getBoolean(PREFERENCES_KEY_IS_SAVE_TO_SD_CARD, false);
    }

    public static final String PREFERENCES_KEY_FRONT_CAMERA_MP_MAX = "preferences_key_front_camera_mp_max";
    public static final String PREFERENCES_KEY_FRONT_CAMERA_MP_MED = "preferences_key_front_camera_mp_med";
    public static final String PREFERENCES_KEY_FRONT_CAMERA_MP_MIN = "preferences_key_front_camera_mp_min";
    /**
     * Slot rule: index 0 goes to MAX. With three or more items, indices 1 and 2 go to MED and MIN.
     * With exactly two, index 1 goes to MIN and MED is left untouched. Items after index 2 are
     * dropped.
     */
    public void saveFrontCameraMPList(ArrayList<Float> frontCameraMPList) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // A null list writes nothing; the commit below then saves an unchanged map.
        if(frontCameraMPList != null) {
            if (!frontCameraMPList.isEmpty())
                editor.putString(PREFERENCES_KEY_FRONT_CAMERA_MP_MAX, String.valueOf(frontCameraMPList.get(0)));
            // Example: [12.0, 8.0, 5.0] stores "12.0", "8.0" and "5.0" in MAX, MED and MIN.
            if (frontCameraMPList.size() > 2) {
                editor.putString(PREFERENCES_KEY_FRONT_CAMERA_MP_MED, String.valueOf(frontCameraMPList.get(1)));
                editor.putString(PREFERENCES_KEY_FRONT_CAMERA_MP_MIN, String.valueOf(frontCameraMPList.get(2)));
            } else if (frontCameraMPList.size() > 1) {
                // Example: [12.0, 5.0] stores "12.0" in MAX and "5.0" in MIN. A MED value kept
                // from an earlier three-item save stays, so the getter would then return three
                // items.
                editor.putString(PREFERENCES_KEY_FRONT_CAMERA_MP_MIN, String.valueOf(frontCameraMPList.get(1)));
            }
        }
        // Keys that this call did not write keep whatever an earlier call stored; nothing is
        // removed.
        editor.commit();
        return;
    }
    /**
     * Reads MAX, MED and MIN in that order and skips absent slots, so stored MAX and MIN alone
     * give a two-item list.
     */
    public ArrayList<Float> getFrontCameraMPList() {
        ArrayList<Float> frontCameraMPList = new ArrayList<>();
        String max = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_CAMERA_MP_MAX, null);
        String med = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_CAMERA_MP_MED, null);
        String min = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_CAMERA_MP_MIN, null);
        // Float.valueOf parses the String.valueOf form written by the setter, for example "12.0"
        // back to 12.0f.
        if(max!=null)frontCameraMPList.add(Float.valueOf(max));
        if(med!=null)frontCameraMPList.add(Float.valueOf(med));
        if(min!=null)frontCameraMPList.add(Float.valueOf(min));
        // Returns null rather than an empty list when no slot is stored.
        if(frontCameraMPList.isEmpty())frontCameraMPList=null;
        return frontCameraMPList;
    }

    public static final String PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_0 = "preferences_key_front_pic_sizes_4on3_0";
    public static final String PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_1 = "preferences_key_front_pic_sizes_4on3_1";
    public static final String PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_2 = "preferences_key_front_pic_sizes_4on3_2";
    /**
     * Uses the same slot rules as saveFrontCameraMPList: index 0 goes to _0, and the last of up to
     * three items goes to _2. Each size is stored as a Gson JSON string.
     */
    public void saveFrontPicSizes4on3Only3(List<Camera.Size> frontPicSizes4on3Only3) {
        // Sizes are kept as separate slot keys instead of one JSON list, which lets the getter
        // rebuild the list one slot at a time.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if(frontPicSizes4on3Only3 != null) {
            if (!frontPicSizes4on3Only3.isEmpty())
                editor.putString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_0, sizeToString(frontPicSizes4on3Only3.get(0)));
            // With three or more sizes, the second and third fill slots _1 and _2; any later sizes
            // are not saved.
            if (frontPicSizes4on3Only3.size() > 2) {
                editor.putString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_1, sizeToString(frontPicSizes4on3Only3.get(1)));
                editor.putString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_2, sizeToString(frontPicSizes4on3Only3.get(2)));
            } else if (frontPicSizes4on3Only3.size() > 1) {
                // With exactly two sizes, the second goes to slot _2 and slot _1 keeps any earlier
                // value.
                editor.putString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_2, sizeToString(frontPicSizes4on3Only3.get(1)));
            }
        }
        editor.commit();
        return;
    }
    /**
     * Reads slots _0, _1 and _2 in order and decodes each stored one with stringToSize, skipping
     * those that are absent.
     */
    public ArrayList<Camera.Size> getFrontPicSizes4on3Only3() {
        ArrayList<Camera.Size> frontPicSizes4on3Only3 = new ArrayList<>();
        String max = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_0, null);
        String med = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_1, null);
        String min = mSharedPreferences.getString(PREFERENCES_KEY_FRONT_PIC_SIZES_4ON3_2, null);
        if(max!=null)frontPicSizes4on3Only3.add(stringToSize(max));
        if(med!=null)frontPicSizes4on3Only3.add(stringToSize(med));
        if(min!=null)frontPicSizes4on3Only3.add(stringToSize(min));
        // An empty result becomes null, matching the megapixel getters.
        if(frontPicSizes4on3Only3.isEmpty())frontPicSizes4on3Only3=null;
        return frontPicSizes4on3Only3;
    }
    /**
     * Encodes with the shared Gson instance; stringToSize is its inverse for the strings this
     * method produces.
     */
    private String sizeToString(Camera.Size s) {
        return gsonParser.toJson(s);
    }
    /**
     * Decodes a string written by sizeToString back to a Camera.Size.
     */
    private Camera.Size stringToSize(String s) {
        return gsonParser.fromJson(s, Camera.Size.class);
    }

    public static final String PREFERENCES_KEY_BACK_CAMERA_MP_MAX = "preferences_key_back_camera_mp_max";
    public static final String PREFERENCES_KEY_BACK_CAMERA_MP_MED = "preferences_key_back_camera_mp_med";
    public static final String PREFERENCES_KEY_BACK_CAMERA_MP_MIN = "preferences_key_back_camera_mp_min";
    /**
     * Uses the same slot rules as saveFrontCameraMPList, applied to the back camera keys.
     */
    public void saveBackCameraMPList(ArrayList<Float> backCameraMPList) {
        // Same null, empty and slot handling as the front version, but written to the back-camera
        // keys.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if(backCameraMPList != null) {
            if (!backCameraMPList.isEmpty())
                editor.putString(PREFERENCES_KEY_BACK_CAMERA_MP_MAX, String.valueOf(backCameraMPList.get(0)));
            if (backCameraMPList.size() > 2) {
                editor.putString(PREFERENCES_KEY_BACK_CAMERA_MP_MED, String.valueOf(backCameraMPList.get(1)));
                editor.putString(PREFERENCES_KEY_BACK_CAMERA_MP_MIN, String.valueOf(backCameraMPList.get(2)));
            } else if (backCameraMPList.size() > 1) {
                editor.putString(PREFERENCES_KEY_BACK_CAMERA_MP_MIN, String.valueOf(backCameraMPList.get(1)));
            }
        }
        // Committed synchronously, so the values are on disk when this method returns.
        editor.commit();
        return;
    }
    /**
     * Uses the same read order and the same null-on-empty rule as getFrontCameraMPList.
     */
    public ArrayList<Float> getBackCameraMPList() {
        // Example: stored MAX "13.0" and MIN "3.0" with no MED give [13.0, 3.0].
        ArrayList<Float> backCameraMPList = new ArrayList<>();
        String max = mSharedPreferences.getString(PREFERENCES_KEY_BACK_CAMERA_MP_MAX, null);
        String med = mSharedPreferences.getString(PREFERENCES_KEY_BACK_CAMERA_MP_MED, null);
        String min = mSharedPreferences.getString(PREFERENCES_KEY_BACK_CAMERA_MP_MIN, null);
        if(max!=null)backCameraMPList.add(Float.valueOf(max));
        if(med!=null)backCameraMPList.add(Float.valueOf(med));
        if(min!=null)backCameraMPList.add(Float.valueOf(min));
        if(backCameraMPList.isEmpty())backCameraMPList=null;
        return backCameraMPList;
    }

    public static final String PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_0 = "preferences_key_back_pic_sizes_4on3_0";
    public static final String PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_1 = "preferences_key_back_pic_sizes_4on3_1";
    public static final String PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_2 = "preferences_key_back_pic_sizes_4on3_2";
    /**
     * Uses the same slot rules as saveFrontPicSizes4on3Only3, applied to the back camera keys.
     */
    public void saveBackPicSizes4on3Only3(List<Camera.Size> backPicSizes4on3Only3) {
        // Each size is encoded with sizeToString before being written to its slot.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if(backPicSizes4on3Only3 != null) {
            if (!backPicSizes4on3Only3.isEmpty())
                editor.putString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_0, sizeToString(backPicSizes4on3Only3.get(0)));
            if (backPicSizes4on3Only3.size() > 2) {
                editor.putString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_1, sizeToString(backPicSizes4on3Only3.get(1)));
                editor.putString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_2, sizeToString(backPicSizes4on3Only3.get(2)));
            } else if (backPicSizes4on3Only3.size() > 1) {
                editor.putString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_2, sizeToString(backPicSizes4on3Only3.get(1)));
            }
        }
        editor.commit();
        return;
    }
    /**
     * Uses the same read order and the same null-on-empty rule as getFrontPicSizes4on3Only3.
     */
    public ArrayList<Camera.Size> getBackPicSizes4on3Only3() {
        // Each stored slot is decoded with stringToSize; absent slots are skipped rather than
        // added as null.
        ArrayList<Camera.Size> backPicSizes4on3Only3 = new ArrayList<>();
        String max = mSharedPreferences.getString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_0, null);
        String med = mSharedPreferences.getString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_1, null);
        String min = mSharedPreferences.getString(PREFERENCES_KEY_BACK_PIC_SIZES_4ON3_2, null);
        if(max!=null)backPicSizes4on3Only3.add(stringToSize(max));
        if(med!=null)backPicSizes4on3Only3.add(stringToSize(med));
        if(min!=null)backPicSizes4on3Only3.add(stringToSize(min));
        if(backPicSizes4on3Only3.isEmpty())backPicSizes4on3Only3=null;
        return backPicSizes4on3Only3;
    }


    public static final String PREFERENCES_KEY_BACK_CAMERA_ID = "preferences_key_back_camera_id";

    public static final String PREFERENCES_KEY_FRONT_CAMERA_ID = "preferences_key_front_camera_id";

    /**
     * Get the preferred camera ID from settings
     */
    public int getBackCameraId() {
        // -1 means no back camera id has been saved yet.
        return mSharedPreferences.getInt(PREFERENCES_KEY_BACK_CAMERA_ID, -1);
    }

    /**
     * Get the preferred camera ID from settings
     */
    public int getFrontCameraId() {
        // -1 means no front camera id has been saved yet.
        return mSharedPreferences.getInt(PREFERENCES_KEY_FRONT_CAMERA_ID, -1);
    }

    /**
     * Sets the current backCamera id in settings
     */
    public void setBackCameraId(int id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCES_KEY_BACK_CAMERA_ID, id);
        editor.commit();
    }

    /**
     * Sets the current frontCamera id in settings
     */
    public void setFrontCameraId(int id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCES_KEY_FRONT_CAMERA_ID, id);
        editor.commit();
    }
    /**
     * Defaults to true, unlike the other feature flags in this class, which default to false.
     */
    public boolean getIsAutoSelfieEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_KEY_IS_AUTO_SELFIE_ENABLED, true);
    }

    /**
     * The value is written straight to preferences; the instance field of the same name is not
     * updated here.
     */
    public void setAutoSelfieEnabled(boolean isAutoSelfieEnabled) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_IS_AUTO_SELFIE_ENABLED, isAutoSelfieEnabled);
        editor.commit();
    }

    public static final String PREFERENCES_KEY_IS_SYMMETRY_GUIDANCE_ENABLED = "preferences_key_is_symmetry_guidance_enabled";
    public boolean getIsSymmetryGuidanceEnabled() {
        return mSharedPreferences.getBoolean(PREFERENCES_KEY_IS_SYMMETRY_GUIDANCE_ENABLED, false);
    }

    public void setSymmetryGuidanceEnabled(boolean isSymmetryGuidanceEnabled) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_IS_SYMMETRY_GUIDANCE_ENABLED, isSymmetryGuidanceEnabled);
        editor.commit();
    }

    /**
     * Each constant carries a string and two drawable resource ids, read through the public final
     * fields.
     */
    public enum QuickShareChannel {
        NONE("", R.drawable.none_icon_c, R.drawable.none_icon_w),
        FACEBOOK("com.facebook.katana", R.drawable.facebook_icon_c, R.drawable.facebook_icon_w),
        TWITTER("com.twitter.android", R.drawable.twitter_icon_c, R.drawable.twitter_icon_w),
        INSTAGRAM("com.instagram.android", R.drawable.instagram_icon_c, R.drawable.instagram_icon_w),
        WAHTSAPP("com.whatsapp", R.drawable.whatsapp_icon_c, R.drawable.whatsapp_icon_w),
        GMAIL("com.google.android.gm", R.drawable.gmail_icon_c, R.drawable.gmail_icon_w);

        /**
         * NONE's string is empty, so code that uses this field has to handle the empty case.
         */
        public final String packageName;
        public final int colorIcon;
        public final int whiteIcon;

        QuickShareChannel(String packageName, int colorIcon, int whiteIcon) {
            this.packageName = packageName;
            this.colorIcon = colorIcon;
            this.whiteIcon = whiteIcon;
        }
    }

    public static final String PREFERENCES_KEY_QUICK_SHARE_CHANNEL = "preferences_key_quick_share_channel";

    /**
     * Converts the stored constant name back with valueOf. A name that matches no constant,
     * including the empty-string default when nothing has been saved, makes valueOf throw
     * IllegalArgumentException.
     */
    public QuickShareChannel getQuickShare() {
        return QuickShareChannel.valueOf(mSharedPreferences.getString(PREFERENCES_KEY_QUICK_SHARE_CHANNEL, ""));
    }

    public void setQuickShare(QuickShareChannel quickShareChannel) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The constant's name() is saved, not its string field, so renaming a constant makes
        // values saved earlier fail in getQuickShare.
        editor.putString(PREFERENCES_KEY_QUICK_SHARE_CHANNEL, quickShareChannel.name());
        editor.commit();
    }

    /**
     * Uses one key per code, for example code 3 gives the prefix followed by "3". The only value
     * ever written is true; no method here sets it back to false.
     */
    public void setPromotionForCode (int code){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_PROMOTION_FOR_CODE+code, true);
        editor.commit();
    }

    /**
     * A code that was never marked reads false.
     */
    public boolean getPromotionForCode (int code) {
         return mSharedPreferences.getBoolean(PREFERENCES_KEY_PROMOTION_FOR_CODE+code, false);
    }

    /**
     * Three states are kept in one int: -1 (never set), 1 (true) and 0 (false). The boxed Boolean
     * return lets callers tell "never set" apart as null.
     */
    public Boolean getUseDeviceOrientation() {
        int val = mSharedPreferences.getInt(PREFERENCES_KEY_USE_DEVICE_ORIENTATION, -1);
        return val == -1 ? null : val == 1;
    }

    /**
     * Writes 1 or 0 so the value never collides with the -1 "unset" marker used by the getter.
     */
    public void setUseDeviceOrientation(boolean useDeviceOrientation) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCES_KEY_USE_DEVICE_ORIENTATION, useDeviceOrientation ? 1 : 0);
        editor.commit();
    }

    /**
     * Read-modify-write: the current value (0 if absent) plus one is stored, so 4 becomes 5. At
     * Integer.MAX_VALUE the int addition wraps to Integer.MIN_VALUE.
     */
    public void incrementPictureCounter(){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The read uses the same default as getPictureCounter, so the first increment stores 1.
        editor.putInt(PREFERENCES_KEY_PICTURE_COUNTER, mSharedPreferences.getInt(PREFERENCES_KEY_PICTURE_COUNTER, 0)+1);
        editor.commit();
    }

    public int getPictureCounter(){
        return mSharedPreferences.getInt(PREFERENCES_KEY_PICTURE_COUNTER, 0);
    }

    /**
     * Check-and-mark in one call: the first call for a tag returns false and marks it, and every
     * later call for that tag returns true.
     */
    public boolean isOneTimeEventAlreadyTriggered(String eventTag) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The old value is read before the write is committed, so the method returns the state
        // from before this call.
        boolean ans = mSharedPreferences.getBoolean(PREFERENCES_KEY_EVENTS_SENT+eventTag, false);
        editor.putBoolean(PREFERENCES_KEY_EVENTS_SENT+eventTag, true);
        editor.commit();
        return ans;
    }


    /**
     * Returns the value stored for the tag before this call, or "" if there was none, and then
     * saves newValue in its place.
     */
    public String getAndSetSwitchEventValue(String eventTag, String newValue) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The previous value is read before the new one is written, so callers can compare old and
        // new to detect a change.
        String ans = mSharedPreferences.getString(PREFERENCES_KEY_EVENTS_SENT+eventTag, "");
        editor.putString(PREFERENCES_KEY_EVENTS_SENT+eventTag, newValue);
        editor.commit();
        return ans;
    }

}
