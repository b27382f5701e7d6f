/*
 * Keeps two boolean flags, "camera" and "mainapp", in the private "widget" preferences file,
 * defaulting to false when unset. Each setter commits at once, so values are written before it
 * returns.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetSharedPreferences {
    /**
     * The preference and editor fields are static and re-bound by every constructor call, so all
     * instances share the latest pair.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;
    private Context context;

    public WidgetSharedPreferences(Context context) {
        this.context = context;
        sharedPreferences = this.context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * The int argument only selects this constructor, whose value is ignored; it resets both flags
     * to false.
     */
    public WidgetSharedPreferences(Context context, int i) {
        this.context = context;
        sharedPreferences = this.context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        setCameraIsStarted(false);
        setMainappExited(false);
    }

    public boolean getCameraIsStarted(){
        return sharedPreferences.getBoolean("camera", false);
    }

    public void setCameraIsStarted(boolean camera){
        editor.putBoolean("camera", camera);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public boolean getMainappExited(){
        return sharedPreferences.getBoolean("mainapp", false);
    }

    public void setMainappExited(boolean mainapp){
        editor.putBoolean("mainapp", mainapp);
        editor.commit();
    }
}
