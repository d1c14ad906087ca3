/*
 * VEKIL: oyunun yerel kutuphanesi (NativeActivity'nin yukledigi oyun motoru) bu makinede yok ve
 * yeniden yazilmaz. Robolectric'te NativeActivity.onCreate kutuphaneyi aramadan once dusuyor; bu
 * golge onun yerine yalniz Activity.onCreate'i calistirir, boylece Emek99Activity acilabilir.
 * robolectric.properties icindeki "shadows" satiri kaydeder.
 */
package com.obratec.metin2.vekil;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class YerelOyunVekili extends ShadowActivity {
    @RealObject private NativeActivity gercek;

    /** Yerel kutuphane yuklenmez; yalniz Activity'nin kendi onCreate'i calisir. */
    @Implementation
    protected void onCreate(Bundle durum) {
        reflector(ActivityYansitici.class, gercek).onCreate(durum);
    }

    @ForType(Activity.class)
    interface ActivityYansitici {
        @Direct void onCreate(Bundle durum);
    }
}
