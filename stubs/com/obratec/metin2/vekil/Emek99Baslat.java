/*
 * BASLATMA (VEKIL): telefonda Emek99Activity'nin genel yontemlerini oyunun yerel kutuphanesi JNI
 * ile cagirir; o oyun motoru bu makinede yok. Bu sinif onun rolunu oynar: Emek99Activity'yi
 * Robolectric'te simgeye dokunulmus gibi acar, guncellemeyi baslatir, sonuca gore acilisi kapatip
 * klavyeyi acar. Ekran olmadigindan oyuncunun gorecegini yazdirir; sorularin cevabi ve klavyeden
 * yazilan satirlar standart girdiden okunur. Girdi bitince biter.
 *
 * Ayarlar (sistem ozellikleri): guncelleme.adres (yoksa stubs/ornek uzerinde GuncellemeSunucusu
 * baslatilir), guncelleme.klasor (vekil sunucunun klasoru), dil (Settings/locale.cfg'ye yazilir).
 */
package com.obratec.metin2.vekil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.obratec.metin2.Emek99Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Emek99Baslat {

    public static void main(String[] args) throws Exception {
        GuncellemeSunucusu sunucu = null;
        if (System.getProperty("guncelleme.adres") == null) {
            sunucu = new GuncellemeSunucusu(new File(System.getProperty("guncelleme.klasor", "stubs/ornek")), true);
            System.setProperty("guncelleme.adres", sunucu.adres());
        }
        Result sonuc = new JUnitCore().run(Emek99Baslat.class);
        for (Failure f : sonuc.getFailures()) System.err.println(f.getTrace());
        if (sunucu != null) sunucu.durdur();
        System.exit(sonuc.wasSuccessful() ? 0 : 1);
    }

    private final BufferedReader giris = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    private final List<TextView> acilis = new ArrayList<>();
    private final String[] gorulen = new String[3];
    private AlertDialog sonSoru;
    private boolean girisBitti;

    @Test public void oyna() throws Exception {
        Application uyg = RuntimeEnvironment.getApplication();
        // Kurulum gibi: manifestin istedigi izinler verilir.
        shadowOf(uyg).grantPermissions(uyg.getPackageManager()
            .getPackageInfo(uyg.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String dil = System.getProperty("dil");
        if (dil != null) {
            File cfg = new File(new File(uyg.getFilesDir(), "Settings"), "locale.cfg");
            cfg.getParentFile().mkdirs();
            Files.write(cfg.toPath(), ("0 1 " + dil + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Intent simge = uyg.getPackageManager().getLaunchIntentForPackage(uyg.getPackageName());
        Emek99Activity oyun = Robolectric.buildActivity(Emek99Activity.class, simge).setup().get();
        Dialog ekran = ShadowDialog.getLatestDialog();
        if (ekran != null) yazilariTopla((ViewGroup) ekran.findViewById(android.R.id.content));

        // Oyunun yaptigi gibi: guncellemeyi baslat, durum 0'dan cikana kadar bekle.
        oyun.guncellemeBaslat(System.getProperty("guncelleme.adres"), uyg.getFilesDir().getPath());
        while (oyun.guncellemeDurum() == 0 && !girisBitti) adim();
        adim();
        if (girisBitti) return;
        if (oyun.guncellemeDurum() == 2) {
            System.out.println("Oyun kapaniyor (durum 2).");
            return;
        }
        System.out.println("Guncelleme bitti (durum 1). Dosya klasoru: " + uyg.getFilesDir());
        dosyalariYaz(uyg.getFilesDir(), "");
        File bozkurt = new File(uyg.getFilesDir(), "Settings/bozkurt_mobil.txt");
        if (bozkurt.isFile()) System.out.print("Settings/bozkurt_mobil.txt:\n" + Files.readString(bozkurt.toPath()));
        oyun.acilisKapat();
        oyun.klavye(true);
        adim();
        System.out.println("Acilis kapandi, klavye acik. Yazilan her satir oyuna gider.");
        View klavyeGorunumu = oyun.getWindow().getDecorView().findFocus();
        InputConnection baglanti = klavyeGorunumu.onCreateInputConnection(new EditorInfo());
        for (String satir; (satir = giris.readLine()) != null; ) {
            // Yazilim klavyesi gibi: once metin, sonra Bitti eylemi.
            baglanti.commitText(satir, 1);
            baglanti.performEditorAction(EditorInfo.IME_ACTION_DONE);
            String alinan = Emek99Activity.metinAl();
            System.out.println("Oyunun okudugu: " + (alinan == null ? "(bos)" : alinan.replace("\n", "\\n").replace("\b", "\\b")));
            // Oyuncu bir sonraki satiri yazana kadar zaman gecer (300 ms icindeki ikinci Enter yutulur).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Arayuzu gercek zamanla birlikte ilerletir; degisen acilis yazilarini ve yeni sorulari yazdirir. */
    private void adim() throws Exception {
        Thread.sleep(50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        // Gorevler birer birer calisir; her birinden sonra ekran okunur, boylece hicbir degisiklik kacmaz.
        ShadowLooper ana = shadowOf(Looper.getMainLooper());
        do {
            ana.runOneTask();
            ekraniOku();
        } while (!ana.isIdle());
    }

    private void ekraniOku() throws Exception {
        if (acilis.size() == 5) {
            View satir = (View) acilis.get(1).getParent();
            degisti(0, "Acilis basligi: " + acilis.get(0).getText());
            degisti(1, satir.getVisibility() != View.VISIBLE ? "Ilerleme: (gizli)" : "Ilerleme: "
                + acilis.get(2).getText() + "  [" + acilis.get(1).getText() + "] [" + acilis.get(3).getText() + "]");
            degisti(2, "Acilis yazisi: " + acilis.get(4).getText());
        }
        Application uyg = RuntimeEnvironment.getApplication();
        for (Intent n; (n = shadowOf(uyg).getNextStartedActivity()) != null; ) ekranAcildi(uyg, n);
        AlertDialog soru = ShadowAlertDialog.getLatestAlertDialog();
        if (soru != null && soru != sonSoru && soru.isShowing()) {
            sonSoru = soru;
            cevapla(soru);
        }
    }

    /** Uygulamanin actigi ekran (kurulum ekrani, tarayici); content:// adresini kurulum ekrani gibi okur. */
    private static void ekranAcildi(Application uyg, Intent n) {
        System.out.println("EKRAN ACILDI: " + n.getAction() + " " + n.getData() + (n.getType() == null ? "" : " (" + n.getType() + ")"));
        if (n.getData() == null || !"content".equals(n.getData().getScheme())) return;
        try (InputStream okunan = uyg.getContentResolver().openInputStream(n.getData())) {
            System.out.println("  okunan: " + okunan.transferTo(OutputStream.nullOutputStream()) + " bayt");
        } catch (Exception e) {
            System.out.println("  okunamadi: " + e);
        }
    }

    private void degisti(int i, String metin) {
        if (metin.equals(gorulen[i])) return;
        gorulen[i] = metin;
        System.out.println(metin);
    }

    private void cevapla(AlertDialog soru) throws Exception {
        ShadowAlertDialog golge = shadowOf(soru);
        System.out.println("SORU: " + golge.getTitle());
        System.out.println("  " + golge.getMessage());
        // Gorunen dugmeler: [1] olumlu (etiketi yoksa gizli), [2] olumsuz.
        TextView[] tuslar = { soru.getButton(AlertDialog.BUTTON_POSITIVE), soru.getButton(AlertDialog.BUTTON_NEGATIVE) };
        StringBuilder secenek = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            if (tuslar[i].getVisibility() == View.VISIBLE) secenek.append("  [").append(i + 1).append("] ").append(tuslar[i].getText());
        }
        System.out.println(secenek + "  (numara ya da dugme adi yaz)");
        while (true) {
            String cevap = giris.readLine();
            if (cevap == null) {
                System.out.println("Girdi bitti.");
                girisBitti = true;
                return;
            }
            cevap = cevap.trim();
            for (int i = 0; i < 2; i++) {
                if (tuslar[i].getVisibility() == View.VISIBLE && (cevap.equals(String.valueOf(i + 1))
                        || cevap.equalsIgnoreCase(tuslar[i].getText().toString()))) {
                    tuslar[i].performClick();
                    return;
                }
            }
            System.out.println("Boyle bir dugme yok; yeniden yaz.");
        }
    }

    /** Acilis ekranindaki yazilar agac sirasiyla: baslik, sol, yuzde, sag, donen yazi. */
    private void yazilariTopla(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) acilis.add((TextView) v);
            if (v instanceof ViewGroup) yazilariTopla((ViewGroup) v);
        }
    }

    private static void dosyalariYaz(File klasor, String onek) {
        File[] icerik = klasor.listFiles();
        if (icerik == null) return;
        for (File f : icerik) {
            if (f.isDirectory()) dosyalariYaz(f, onek + f.getName() + "/");
            else System.out.println("  " + onek + f.getName() + " (" + f.length() + " bayt)");
        }
    }
}
