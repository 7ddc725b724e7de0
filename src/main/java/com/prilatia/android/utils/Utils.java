/*
 * Static helpers for a camera app: they save captured JPEGs into a DCIM Camera folder with EXIF
 * orientation, insert video files into MediaStore, size and fade views, match device model strings
 * and check which quick-share apps are installed. saveImage is the main path. It picks a target
 * file, which is either the forced file from MainActivity or a new timestamped name, and writes
 * the bytes. For a forced file it instead shows a preview through showViewAndWait and blocks until
 * the user answers. It then sets the EXIF orientation as decided by useDeviceOrientation, which
 * caches its decision in SharedPreferencesConfig. The quick-share channel list is a static field
 * that is built on first use and then reused by every later call.
 */
package com.prilatia.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.prilatia.android.CameraPreview;
import com.prilatia.android.MainActivity;
import com.prilatia.android.R;
import com.prilatia.android.config.SharedPreferencesConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Some helper methods 
 *
 */
public final class Utils {
    
    /**
     * Private constructor, so the class only serves its static methods.
     */
    private Utils(){}
    
    /**
     * Mutable box shared between the waiting thread and the anonymous click listeners, which can
     * only capture effectively final locals. It also serves as the monitor for wait and notify.
     */
    static class ResultHolder{
        Result result;
    }
    
    /**
     * Which export button the user pressed. saveImage treats only OK as success.
     */
    enum Result {
        OK, CANCEL, BACK;
    }
    public static final String TAG = Utils.class.getSimpleName();
    
    /**
     * Candidate mount points for a removable card, tried in this order by getSdCardPath; the first
     * writable directory wins.
     */
    private static String[] sdCardPaths = {"/mnt/extSdCard/", "/mnt/external_sd/", "/storage/ext_sd/"};

    public static final String KEY_TREAT_UP_AS_BACK = "treat-up-as-back";
    
    /**
     * Installed quick-share channels. It stays null until setAvailableQuickShareChannels runs,
     * then keeps that first result for every later caller.
     */
    private static ArrayList<SharedPreferencesConfig.QuickShareChannel> 
        availableQuickShareChannels;
 
    /**
     * Inserts a MediaStore video row titled title with MIME type video/mp4, then copies the file
     * into it in 4096-byte chunks. Returns the content URI as a string. Returns null if the insert
     * fails or no output stream can be opened. If opening or copying throws, the inserted row is
     * deleted and null is returned.
     */
    public static String insertVideoToMediaStorage(ContentResolver cr, File file, String title) {
        String uri = null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Uri videoUri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (videoUri != null) {
            uri = videoUri.toString();
        } else {
            // The insert gave no row, so uri is still null here and no stream is opened.
            return uri;
        }
        OutputStream outStream = null;
        InputStream inStream = null;
        byte[] buffer = new byte[4096];

        try {
            // The MediaStore row exists from this point on, so each exception path deletes it
            // before clearing uri.
            outStream = cr.openOutputStream(videoUri);
            if (outStream != null) {
                inStream = new FileInputStream(file);
                int len;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
            } else {
                // No stream could be opened, so the method returns null even though the inserted
                // row is left in place.
                uri = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cr.delete(videoUri, null, null);
            uri = null;
        } catch (IOException e) {
            e.printStackTrace();
            cr.delete(videoUri, null, null);
            uri = null;
        } finally {
            // Flushing before close makes sure buffered bytes reach the content provider. A
            // failure here is only logged and does not change the returned uri.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return uri;
    }
    
    
    
    /**
     * Get the size of the default display that contains this view
     * @param activity
     * @return the display size in portrait orientation
     */
    public static Point getDefaultDisplaySize(Activity activity){
        Point size = new Point();
        // Example: a 1920x1080 landscape display gives x=1920, y=1080, and the swap below returns
        // 1080x1920.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        
        // Make sure width <= height
        if (size.x > size.y){
            int temp = size.x;
            
            size.x = size.y;
            size.y = temp;
        }
        return size;
    }
    
    /**
     * Store the picture in a file.
     * 
     * @param data - picture data
     * @param cameraOrientation - orientation of the picture in degrees
     * @return the created file
     */
    public static File saveImage( 
                                    byte[] data, 
                                    final int cameraOrientation,
                                    Activity activity,
                                    boolean flip){
        // A non-null forced file switches saveImage to the preview-and-confirm path instead of
        // creating a new timestamped file.
        File imageFilePictures = MainActivity.getForceFilename();
                           
        // The activity must be a MainActivity, or this cast throws ClassCastException.
        SharedPreferencesConfig sharedPreferencesConfig = ((MainActivity)activity).mSharedPreferencesConfig;
        
        // getSdCardPath returns null on KitKat and later, so saveToSd is always false there and
        // the public DCIM folder is used.
        boolean saveToSd = sharedPreferencesConfig.getSaveToSd() 
                && Utils.getSdCardPath() != null;
        // Try to store the picture in the DCIM folder of the SD card (if requested)
        File pictureFileDirectory = null;
        
        if (saveToSd){
            pictureFileDirectory = new File(new File(getSdCardPath() + "/DCIM"),
                    "Camera");
        } else {
            pictureFileDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
                    "Camera");
        }
        // The directory is only created for the timestamped path; a forced file carries its own
        // location.
        if (imageFilePictures==null && (!pictureFileDirectory.exists() || !pictureFileDirectory.isDirectory())){
            // Make sure that the directory exists
            if (!pictureFileDirectory.mkdirs()){
                showFailedToSaveImage(activity);
                return null;
            }
        }
        if (imageFilePictures!=null){
            // The raw capture is decoded only to show it in the preview. The OK handler compresses
            // this bitmap to the forced URI.
            Bitmap unProcessedBMP = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Only OK writes the forced file; Cancel and Back save nothing.
            if (showViewAndWait(unProcessedBMP, activity, cameraOrientation, flip) != Result.OK) {
                return null;
            }
        } else {
            // Write the image in a file (in JPEG)
            imageFilePictures = new File(pictureFileDirectory,
                "IMG_"
                        + CameraPreview.sFileNamesDateFormat.format(Calendar
                                .getInstance().getTime()) + ".jpg");
            // Sanity check, but don't expect to execute
            if (imageFilePictures.exists()){
                // Up to 11 suffixed names are tried, from digit 0 to 10. The timestamp is re-read
                // each time, and the loop stops at the first free name. Only when name 10 also
                // exists does the save fail.
                for (int i=0; i < 11; i++){
                    imageFilePictures = new File(pictureFileDirectory,
                            "IMG_"
                                    + CameraPreview.sFileNamesDateFormat.format(Calendar
                                            .getInstance().getTime()) + i + ".jpg");
                    if (!imageFilePictures.exists()){
                        break;
                    }
                    if (i==10){
                        showFailedToSaveImage(activity);
                        return null;
                    }
                }
            }
            CADMLog.i(TAG, "Created image file " + imageFilePictures.toString());
            
            // The original JPEG bytes are written unchanged. On failure imageFilePictures becomes
            // null, which skips the EXIF step and makes the method return null.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFilePictures);
                fos.write(data);
            } catch (FileNotFoundException e) {
                showFailedToSaveImage(activity);
                imageFilePictures = null;
            } catch (IOException e) {
                showFailedToSaveImage(activity);
                imageFilePictures = null;
            } finally {
                if (fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Try to write in the EXIF info of the picture that is was
        // taken with Camera51.
        if (imageFilePictures != null){
            CADMLog.i(TAG, "Updating image exif with new orientation: " + cameraOrientation);
            ExifInterface exif=null;
            try {
                // This ExifInterface is read before useDeviceOrientation runs and is saved last,
                // so its orientation is what the file keeps, even after the 180-degree check
                // rewrites the file.
                exif = new ExifInterface(imageFilePictures.toString());
                
                if (useDeviceOrientation(imageFilePictures, cameraOrientation, sharedPreferencesConfig, data)) {
                    // writes the degrees in the ExifInterface.TAG_ORIENTATION
                    
                    switch(cameraOrientation){
                    case 0:{
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                        break;
                    }
                    case 90:{
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                        break;
                    }
                    case 180:{
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                        break;
                    }
                    case 270:{
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                        break;
                    }
                    // Default case.
                    default: {
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                                String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    }
                    }
                }  else {
                    // Used when the cached or derived decision says the pixels are already
                    // upright, so only NORMAL is written.
                    CADMLog.i(TAG, "Setting default exif orientation");
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                            String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                }
                // Write Camera51 footprint in EXIF info.
                exif.setAttribute(ExifInterface.TAG_F_NUMBER,
                        "Camera51");
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageFilePictures;
    }



    /**
     * Shows the captured image on the UI thread and blocks the calling thread until Cancel, OK or
     * Back is pressed. It must not run on the UI thread: runOnUiThread would then run the setup at
     * once, and the wait would block the thread that has to deliver the clicks. Only Cancel
     * finishes the activity; OK and Back just return. It returns the button pressed.
     */
    private static Result showViewAndWait(final Bitmap unProcessedBMP, final Activity activity, final int cameraOrientation, final boolean flip) {
        // A new holder for each call, so each preview has its own result and monitor.
        final ResultHolder resultHolder = new ResultHolder();
        activity.runOnUiThread(new Runnable(){
            
            @Override
            public void run() {
                final ImageView imageView = ((MainActivity)activity).getExportImageView();
                final View exportView = ((MainActivity)activity).getExportView();
                
                // To prevent the touch to be passed to the elements
                // underneath the dialog.
                exportView.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // Example: with cameraOrientation 90 the view is rotated by 0 degrees, or by 180
                // degrees when flip is set. With 0 it is rotated by 90 degrees either way.
                imageView.setRotation(flip?cameraOrientation+90:90 - cameraOrientation);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                
                boolean rotationConducive = false;
                
                int portrait_width = exportView.getWidth();
                // A 3:4 portrait box derived from the export view width. Example: width 1080 gives
                // height 1440.
                int portrait_height = (int) (exportView.getWidth() * 4f / 3);
                
                // For 0 or 180 degrees the image view is laid out landscape, then shifted so that
                // rotating it about its centre fills the portrait box. Example: width 1080 gives a
                // 1440x1080 view at x=-180, y=180, whose centre (540, 720) is the centre of the
                // 1080x1440 box.
                if (cameraOrientation % 180 == 0) {
                    // will need to set placement now, otherwise, rotation may get messed up
                    layoutParams.height = portrait_width;
                    layoutParams.width  = (int) ((portrait_width) * 4f / 3);
                    
                    imageView.setY((portrait_height - portrait_width) / 2);
                    imageView.setX((portrait_width - portrait_height) / 2);
                    rotationConducive = true;
                } else {
                    imageView.setX(0);
                    imageView.setY(0);
                    layoutParams.width = exportView.getWidth();
                    layoutParams.height = (int) ((exportView.getWidth()) * 4f / 3);
                }
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(unProcessedBMP);
                
                exportView.setVisibility(View.VISIBLE);
                
                ImageButton buttonCancel = activity.findViewById(R.id.imageButtonCancelExport);
                buttonCancel.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The result is set before entering the synchronized block. After notify,
                        // the waiting thread reacquires the monitor and so sees this value.
                        resultHolder.result = Result.CANCEL;
                        synchronized (resultHolder) {
                            resultHolder.notify();
                        }
                        exportView.setVisibility(View.INVISIBLE);
                    }
                    
                });
                
                ImageButton buttonOK = activity.findViewById(R.id.imageButtonOKExport); 
                buttonOK.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        OutputStream out = null;
                        try {
                            out = activity.getContentResolver()
                                    .openOutputStream(MainActivity.getForceFilenameURI());
                            // JPEG at quality 50, written through the content resolver to the
                            // forced URI rather than to the forced file path.
                            unProcessedBMP.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The bitmap is recycled whether or not the write succeeded, and OK is
                            // reported afterwards in both cases.
                            if (unProcessedBMP != null && !unProcessedBMP.isRecycled()){
                                unProcessedBMP.recycle();
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } 
                        resultHolder.result = Result.OK;
                        synchronized (resultHolder) {
                            resultHolder.notify();
                        }
                        exportView.setVisibility(View.INVISIBLE);
                    }
                    
                });
                
                ImageButton buttonBack = activity.findViewById(R.id.imageButtonBackExport);
                buttonBack.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        resultHolder.result = Result.BACK;
                        synchronized (resultHolder) {
                            resultHolder.notify();
                        }
                        exportView.setVisibility(View.INVISIBLE);
                    }
                    
                });
                
                // Set only for the 0 and 180 degree layout, so the buttons turn by 90 degrees
                // together with the rotated landscape image.
                if (rotationConducive) {
                    buttonOK.setRotation(90);
                    buttonCancel.setRotation(90);
                    buttonBack.setRotation(90);
                } else {
                    buttonOK.setRotation(0);
                    buttonCancel.setRotation(0);
                    buttonBack.setRotation(0);
                }
                
            }});
        try {
            synchronized (resultHolder) {
                // wait releases the monitor until a listener calls notify, which is why the
                // runnable must run on another thread. Cancel then finishes the activity while the
                // lock is still held.
                resultHolder.wait();
                if (resultHolder.result == Result.CANCEL) {
                    activity.finish();
                }
            }
        } catch (InterruptedException e1) {
            // On interrupt the result may still be null, and saveImage then treats it as not OK.
            e1.printStackTrace();
        }
        return resultHolder.result;
    }
    

    public static void fadeOut(View view){
        // Only visible views are affected. The view is disabled and marked GONE straight away,
        // while the 400 ms alpha animation still plays on it.
        if (view.getVisibility() == View.VISIBLE){
            view.setEnabled(false);
            Animation fadeOutAnimation = new AlphaAnimation(1f,0f);
            fadeOutAnimation.setDuration(400);
            view.startAnimation(fadeOutAnimation);
            view.setVisibility(View.GONE);
        }
    }
    
    /**
     * Compile a intent to watch the specified video
     */
    private static Intent getVideoPlayerIntent(Uri videoURI){
        
        return new Intent(Intent.ACTION_VIEW).setDataAndType(videoURI, "video/*");
        
    }
    
    /**
     * Is HTC One
     */
    public static boolean isHTCOne(){
        // Matches any model string that contains this phrase, not only an exact model name.
        return Build.MODEL.contains("HTC One");
    }
    
    
    /**
     * Is OnePlus One ?
     */
    public static boolean isOnePlusOne(){
        // Substring match on the model code rather than on a marketing name.
        return Build.MODEL.contains("A0001");
    }
    
    /**
     * Is Nexus
     */
    public static boolean isNexus(){
        // Two contains checks cover both capitalisations, but not other casings such as all upper
        // case.
        return Build.MODEL.contains("nexus") || Build.MODEL.contains("Nexus");
    }
    
    /**
     * Is Nexus 6
     */
    public static boolean isNexus6(){
        // Case-insensitive exact match, unlike the other exact checks, which use equals.
        return Build.MODEL.equalsIgnoreCase("Nexus 6");
    }
    
    /**
     * Is Nexus 4
     */
    public static boolean isNexus4(){
        return "Nexus 4".equals(Build.MODEL);
    }
    
    /**
     * Is Nexus 5
     */
    public static boolean isNexus5(){
        return "Nexus 5".equals(Build.MODEL);
    }
    /**
     * Is Galaxy S5 (model SM-G900F)
     */
    public static boolean isGalaxyS5(){
        return "SM-G900F".equals(Build.MODEL);
    }

    /**
     * Is the model in the SM-N900 series
     */
    public static boolean isGalaxyTab3(){
        // Prefix match, so every model whose code starts with SM-N900 counts.
        return Build.MODEL.startsWith("SM-N900");
    }

    
    /**
     * Is Samsung Galaxy S4 (model GT-I9500)
     */
    public static boolean isGalaxyS4(){
        return "GT-I9500".equals(Build.MODEL);
    }
    
    /**
     * Is Verizon HTC
     */
    public static boolean isVerizonHTC(){
        // Exact match on a single model code.
        return "HTC6525LVW".equals(Build.MODEL);
    }
    

    /**
     * Decides whether the device orientation should be written into the EXIF info. If no decision is stored
     * in the shared preferences yet, it is derived from the saved image for 90/270 and 180 deg orientations
     * and stored for future saveImage calls.
     * @return - True if the device orientation should be used, otherwise false
     */
    private static boolean useDeviceOrientation(File imageFilePictures, int cameraOrientation, SharedPreferencesConfig sharedPreferencesConfig, byte[] data) {
        // Defaults to true. This default is returned without being stored when the orientation is
        // 0 or another value, or when the EXIF step below throws.
        boolean useDeviceOrientation = true;
        if (sharedPreferencesConfig.getUseDeviceOrientation() != null) {
            // A stored decision always wins, so the derivation below runs only until a 90, 180 or
            // 270 degree capture settles it.
            useDeviceOrientation = sharedPreferencesConfig.getUseDeviceOrientation();
        } else {
            boolean deviceOrientationRequired = true;
            if (cameraOrientation == 90 || cameraOrientation == 270) {
                // A landscape bitmap means the device orientation has to be used
                Bitmap bmp = BitmapFactory.decodeFile(imageFilePictures.toString());
                // A square bitmap counts as portrait. Example: 3264x2448 is landscape, so device
                // orientation is required and true is stored.
                boolean portrait = bmp.getWidth() <= bmp.getHeight();
                deviceOrientationRequired = !portrait;
                bmp.recycle();
                sharedPreferencesConfig.setUseDeviceOrientation(deviceOrientationRequired);
            } else if (cameraOrientation == 180) {
                // Compare the saved image with normal orientation against the original data
                Bitmap bmp;
                ExifInterface exif;
                try {
                    exif = new ExifInterface(imageFilePictures.toString());
                    // Writes NORMAL into the file before decoding, so the decoded pixels can be
                    // compared with a decode of the untouched capture bytes.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                            String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    exif.saveAttributes();
                    bmp = BitmapFactory.decodeFile(imageFilePictures.toString()); 
                } catch (IOException e) {
                    return useDeviceOrientation;
                }
                Bitmap dataBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Identical pixels mean the saved file already matches the original data, so
                // device orientation is not required and false is stored.
                deviceOrientationRequired = !(dataBmp.sameAs(bmp));
                
                dataBmp.recycle();
                bmp.recycle();
                sharedPreferencesConfig.setUseDeviceOrientation(deviceOrientationRequired);
            }
            useDeviceOrientation = deviceOrientationRequired;
        }
        return useDeviceOrientation;
    }
    
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies dp by the display density, and the cast truncates toward zero.
        // Example: 16 dp at density 2.0 gives 32 px, and 10.5 dp at 1.5 gives 15.75, which becomes
        // 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
    
    /**
     * Return the path to the SD card if it finds it, otherwise null.
     * 
     * @return SD card path
     */
    public static String getSdCardPath() {
        String ret = null;
        
        // From API 19 on the probe is skipped, so the method returns null there.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            // Not looked up on API level 19 and above
        } else {
            File f;
    
            for (String path : sdCardPaths) {
                f = new File(path);
                // The path must exist, be a directory and be writable. It is returned as an
                // absolute path without a trailing slash, to which saveImage appends /DCIM.
                if (f.exists() && f.isDirectory() && f.canWrite()){
                    ret = f.getAbsolutePath(); 
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Motorola G
     */
    public static boolean isMotoG(){
        // Prefix match, so any model code beginning XT10 counts.
        return Build.MODEL.startsWith("XT10");
    }
    
    /**
     * Posts a toast message saying that it failed to save Image
     * @param activity
     */
    private static void showFailedToSaveImage(final Activity activity){
        // Posted to the UI thread because saveImage may run on a background thread, where a Toast
        // cannot be shown.
        activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                Toast.makeText(activity, R.string.fail_to_save_image, Toast.LENGTH_SHORT).show();
            }
            
        });
    }

    public static void setAvailableQuickShareChannels(Activity activity) {
        // Built only once. Later calls do nothing, even with a different activity.
        if (availableQuickShareChannels==null){
            availableQuickShareChannels = new ArrayList<SharedPreferencesConfig.QuickShareChannel>();
            
            // Check whether each is available
            
            PackageManager packageManager = activity.getPackageManager();
            for (SharedPreferencesConfig.QuickShareChannel channel: SharedPreferencesConfig.QuickShareChannel.values()){
                try {
                    // A channel counts as available when the package manager knows its
                    // packageName. NameNotFoundException skips the channel.
                    packageManager.getPackageInfo(channel.packageName, PackageManager.GET_META_DATA);
                    availableQuickShareChannels.add(channel);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
            
        }
        
    }
    
    
    public static boolean isQuickShareChannelAvailable(SharedPreferencesConfig.QuickShareChannel quickShareChannel){
        // Expects the list to have been built by setAvailableQuickShareChannels or
        // isQuickShareChannelsAvailable first.
        return availableQuickShareChannels.contains(quickShareChannel);
    }
    
    public static boolean isQuickShareChannelsAvailable(Activity activity){
        // Builds the list lazily. With a null activity and no list yet, the method returns false
        // and builds nothing.
        if (availableQuickShareChannels == null && activity != null){
            setAvailableQuickShareChannels(activity);
        }
        return availableQuickShareChannels!=null && !availableQuickShareChannels.isEmpty();
    }
    
    public static boolean isTablet(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // True only when the default display is at Surface.ROTATION_270. Every other rotation
        // gives false.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_270;
     }
}
