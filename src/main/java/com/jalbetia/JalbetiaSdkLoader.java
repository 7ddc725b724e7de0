package com.jalbetia;

import android.content.Context;

import com.obmelio.jalbetia.PhiCamera;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class JalbetiaSdkLoader {

    private static Context applicationContext;

    /**
     * Stores the application context and loads the rules tree from the given raw resource
     * on a background thread.
     *
     * @param context - the application context
     * @param resourceId - the raw resource holding the rules tree
     */
    public static void setApplicationContext(Context context, final int resourceId) {
        PhiCamera.setApplicationContext(context);
        applicationContext = context;
        // The load runs on a new thread, so this method returns before the rules tree reaches
        // PhiCamera. The context must be stored first because the thread reads it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setRulesTree(resourceId);
                setParameters(R.raw.properties);
            }
        }).start();
    }

    private static void setRulesTree(int resourceId) {
        InputStream is = applicationContext.getResources().openRawResource(resourceId);
        // The "\\A" delimiter makes the Scanner return the whole stream as one token. An empty
        // resource has no token and yields "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        String xmlString = s.hasNext() ? s.next() : "";
        PhiCamera.setRulesTreeString(xmlString);
        try {
            is.close();
        } catch (IOException e) {

        }
    }

    private static void setParameters(int resourceId) {
        InputStream is = applicationContext.getResources().openRawResource(resourceId);
        Scanner s = new Scanner(is).useDelimiter("\\A");
        String parameters = s.hasNext() ? s.next() : "";
        PhiCamera.setParameters(parameters);
        try {
            is.close();
        } catch (IOException e) {

        }
    }
}
