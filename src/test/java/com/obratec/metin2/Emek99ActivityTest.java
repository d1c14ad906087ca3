package com.obratec.metin2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Emek99ActivityTest {

    @Test public void acilisEkraniResimVeBaslikla() {
        Emek99Activity a = Robolectric.buildActivity(Emek99Activity.class).setup().get();
        Dialog acilis = ShadowDialog.getLatestDialog();
        assertTrue(acilis.isShowing());
        View kok = acilis.findViewById(android.R.id.content);
        List<TextView> yazilar = new ArrayList<>();
        ImageView[] resim = new ImageView[1];
        topla((ViewGroup) kok, yazilar, resim);
        assertNotNull(resim[0].getDrawable());
        assertEquals("OYUN YÜKLENİYOR…", yazilar.get(0).getText().toString());
    }

    static void topla(ViewGroup g, List<TextView> yazilar, ImageView[] resim) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) yazilar.add((TextView) v);
            if (v instanceof ImageView) resim[0] = (ImageView) v;
            if (v instanceof ViewGroup) topla((ViewGroup) v, yazilar, resim);
        }
    }
}
