/*
 * Checks the restart handoff. yenidenBaslat starts Emek99Yeniden, declared in a separate process,
 * with the caller's pid as an extra. Emek99Yeniden launches the game again only once that pid has
 * ended, then finishes.
 */
package com.obratec.metin2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Emek99YenidenTest {

    @Test public void eskiSurecBitinceUygulamaYenidenAcilir() throws Exception {
        Emek99Activity oyun = Emek99ActivityTest.ac();
        assertTrue(oyun.yenidenBaslat());
        Intent niyet = shadowOf(oyun).getNextStartedActivity();
        assertEquals(Emek99Yeniden.class.getName(), niyet.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), niyet.getIntExtra("pid", -1));
        // Kendi surecinde calismazsa kendini bekler ve acilan oyunun surecini oldurur.
        assertNotEquals(oyun.getApplicationInfo().processName,
                oyun.getPackageManager().getActivityInfo(niyet.getComponent(), 0).processName);
        // Eski oyun sureci yerine canli bir surec.
        Process eski = new ProcessBuilder("sleep", "60").start();
        niyet.putExtra("pid", (int) eski.pid());
        // The intent is reused with the pid of a live process, so the wait can be observed.
        Emek99Yeniden y = Robolectric.buildActivity(Emek99Yeniden.class, niyet).setup().get();
        // While that process lives, three seconds pass with nothing started. Within 200 ms of its
        // exit, the launcher intent is sent and the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(y).getNextStartedActivity());
        eski.destroy();
        eski.waitFor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent acilis = shadowOf(y).getNextStartedActivity();
        assertEquals(Emek99Activity.class.getName(), acilis.getComponent().getClassName());
        assertTrue(acilis.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(y.isFinishing());
    }
}
