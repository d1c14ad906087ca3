/*
 * Restarts the app once another process exits: the caller passes a pid, polls run on the main
 * thread every 150 ms, then the package's launch activity opens in a fresh task and this process
 * ends itself.
 */
package com.obratec.metin2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/** Proses ölümünü bekler, sonra uygulamayı açar. */
public class Emek99Yeniden extends Activity {
    private final Handler mH = new Handler(Looper.getMainLooper());
    /**
     * mSay counts polls; capped at 40, the wait lasts at most about 6 seconds.
     */
    private int mPid, mSay;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A missing pid reads as 0, so the first poll relaunches at once.
        mPid = getIntent().getIntExtra("pid", 0);
        mH.postDelayed(new Runnable() { public void run() { bekle(); } }, 150);
    }
    private void bekle() {
        mSay++;
        boolean yasiyor = mPid > 0 && new File("/proc/" + mPid).exists();
        if (yasiyor && mSay < 40) { mH.postDelayed(new Runnable() { public void run() { bekle(); } }, 150); return; }
        try {
            Intent l = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // CLEAR_TASK drops any activities left in the task.
            if (l != null) { l.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(l); }
        } catch (Throwable t) { Log.e("oyunapp", "DIL Emek99Yeniden: " + t); }
        finish();
        // This runs even if the launch failed or no launch intent exists.
        mH.postDelayed(new Runnable() { public void run() { android.os.Process.killProcess(android.os.Process.myPid()); } }, 300);
    }
}
