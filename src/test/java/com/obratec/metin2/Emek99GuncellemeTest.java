/*
 * Runs the activity's data update against a local GuncellemeSunucusu that serves a temporary
 * folder. surum writes surum.json and the file list, and dosya stores each file's bytes under
 * their SHA-256. calistir starts guncellemeBaslat, answers every dialog from a script and returns
 * the final guncellemeDurum: 1 to enter the game, 2 to quit. Tests then check the files under kok,
 * the recorded questions and, for the APK path, the started install intent. One activity from
 * Emek99ActivityTest.ac() serves every calistir run in a test.
 */
package com.obratec.metin2;

import static com.obratec.metin2.Emek99ActivityTest.oku;
import static com.obratec.metin2.Emek99ActivityTest.yaz;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.obratec.metin2.vekil.GuncellemeSunucusu;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Emek99GuncellemeTest {
    @Rule public TemporaryFolder gecici = new TemporaryFolder();
    private File sunucuKlasor, kok;
    private GuncellemeSunucusu sunucu;
    private String adres;
    private Emek99Activity a;
    private Dialog acilis;
    /** Sorulan her soru: "baslik: gorunen dugmeler". */
    private final List<String> sorular = new ArrayList<>();

    /**
     * The server starts before the activity so adres is known. The partial-download test swaps
     * this true for false to get a server that ignores Range.
     */
    @Before public void kur() throws Exception {
        sunucuKlasor = gecici.newFolder("sunucu");
        new File(sunucuKlasor, "dosya").mkdirs();
        kok = gecici.newFolder("kok");
        sunucu = new GuncellemeSunucusu(sunucuKlasor, true);
        adres = sunucu.adres();
        a = Emek99ActivityTest.ac();
        acilis = ShadowDialog.getLatestDialog();
    }

    @After public void bitir() throws Exception {
        sunucu.durdur();
    }

    private static String sha256(byte[] v) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The hash is lower-case hex, two digits per byte, 64 characters in all. Code that cuts
        // the hash off a list line relies on this length.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(v)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Sunucuya dosya/<sha256> koyar ve listedeki satirini dondurur. */
    private String dosya(String yol, String icerik) throws Exception {
        // Blobs are stored by hash, so equal contents share one file. For example, "Ronark" gives
        // the line <sha> 6 pack/harita/ronark.txt.
        byte[] v = icerik.getBytes(StandardCharsets.UTF_8);
        String sha = sha256(v);
        Files.write(new File(sunucuKlasor, "dosya/" + sha).toPath(), v);
        return sha + " " + v.length + " " + yol;
    }

    private void surum(String ekAlanlar, String... liste) throws Exception {
        // ekAlanlar is pasted into the JSON object after manifest, so it must be empty or start
        // with a comma.
        yaz(new File(sunucuKlasor, "liste.txt"), String.join("\n", liste) + "\n");
        yaz(new File(sunucuKlasor, "surum.json"), "{\"veri\": 3, \"manifest\": \"liste.txt\"" + ekAlanlar + "}");
    }

    /** Oyun gibi guncellemeyi baslatir, sorulari sirayla verilen dugmeyle (1 evet, 2 hayir) cevaplar. */
    private int calistir(int... cevaplar) throws Exception {
        sorular.clear();
        a.guncellemeBaslat(adres, kok.getPath());
        // The dialog already showing before this run is remembered so it is not answered twice.
        AlertDialog son = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        // The update advances in real time. Each pass sleeps 5 ms and idles the main looper so
        // posted UI work runs, and the loop fails after 20 seconds.
        for (long bitis = System.currentTimeMillis() + 20000; a.guncellemeDurum() == 0; Thread.sleep(5)) {
            assertTrue("zaman asimi, sorular: " + sorular, System.currentTimeMillis() < bitis);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a new dialog that is showing counts as a question. An answer list that is too
            // short throws ArrayIndexOutOfBoundsException and fails the test.
            if (d == null || d == son || !d.isShowing()) continue;
            son = d;
            StringBuilder s = new StringBuilder(shadowOf(d).getTitle() + ":");
            for (int tus : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
                Button b = d.getButton(tus);
                if (b.getVisibility() == View.VISIBLE) s.append(' ').append(b.getText());
            }
            sorular.add(s.toString());
            d.getButton(cevaplar[i++] == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // One more idle lets UI work posted at the end land before callers check the splash.
        shadowOf(Looper.getMainLooper()).idle();
        return a.guncellemeDurum();
    }

    private String baslik() {
        return Emek99ActivityTest.yazilar(acilis).get(0).getText().toString();
    }

    @Test public void oyunVerileriIndirilirKayitTutulur() throws Exception {
        surum("", dosya("pack/harita/ronark.txt", "Ronark"), dosya("Settings/ayar.txt", "surum=3"));
        // A clean first run asks nothing. Files land under kok with their folders, and
        // guncel_manifest.txt gets one line per file, each ending in size, modification time and
        // path.
        assertEquals(1, calistir());
        assertEquals(Collections.emptyList(), sorular);
        assertEquals("Ronark", oku(new File(kok, "pack/harita/ronark.txt")));
        assertEquals("surum=3", oku(new File(kok, "Settings/ayar.txt")));
        String kayit = oku(new File(kok, "guncel_manifest.txt"));
        assertEquals(kayit, 2, kayit.split("\n").length);
        assertTrue(kayit, kayit.contains(" 6 " + new File(kok, "pack/harita/ronark.txt").lastModified() + " pack/harita/ronark.txt\n"));
        assertEquals("OYUN YÜKLENİYOR…", baslik());
        assertEquals(View.INVISIBLE, ((View) Emek99ActivityTest.yazilar(acilis).get(1).getParent()).getVisibility());
    }

    @Test public void surumDosyasininYanVerileri() throws Exception {
        surum(", \"acilis_yazilari\": [\" Sunucudan açılış yazısı \", \"\"], \"bozkurt_paketler\": ["
            + "[\"abc123\", \"Hile\\tprogramı\\n\", 4], [\"def\", \"zayif\", 2], [\"\", \"adsiz\", 5], [\"kisa\"]]",
            dosya("a.txt", "a"));
        // Opening texts are trimmed and empty ones dropped. Of the bozkurt_paketler entries only
        // abc123 is written, with its tab turned into a space and the trailing newline removed.
        assertEquals(1, calistir());
        assertEquals("abc123\tHile programı\t4\n", oku(new File(kok, "Settings/bozkurt_mobil.txt")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Sunucudan açılış yazısı", Emek99ActivityTest.yazilar(acilis).get(4).getText().toString());
    }

    @Test public void yeniApkIndirilirSaglayicidanKurulur() throws Exception {
        byte[] apk = "YEKTA2 yeni surum paketi".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(sunucuKlasor, "yeni.apk").toPath(), apk);
        surum(", \"apk_son\": 2, \"apk_url\": \"" + adres + "yeni.apk\", \"apk_sha256\": \"" + sha256(apk) + "\"",
            dosya("a.txt", "a"));
        // apk_sha256 matches the served bytes, so choosing Güncelle leads to an ACTION_VIEW intent
        // on the provider URI. Reading that URI through the resolver must give the same bytes, and
        // the data update still runs afterwards.
        assertEquals(1, calistir(1));
        assertEquals(Arrays.asList("Yeni sürüm var: Güncelle Sonra"), sorular);
        Intent kurulum = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kurulum.getAction());
        assertEquals(Uri.parse("content://com.obratec.metin2.apk/YEKTA2_guncelleme.apk"), kurulum.getData());
        assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(kurulum.getData()));
        try (InputStream in = a.getContentResolver().openInputStream(kurulum.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertTrue(new File(kok, "a.txt").isFile());
    }

    @Test public void bozukYaDaBosListeBaglantiSorusuna() throws Exception {
        String sha = sha256(new byte[0]);
        // Each line is rejected. They are a malformed hash, a path climbing out with .., an
        // absolute path, and a list holding only a comment, which leaves no files.
        for (String satir : new String[] { "abc 0 a.txt", sha + " 0 ../a.txt", sha + " 0 /a.txt", "# yalniz yorum" }) {
            surum("", satir);
            assertEquals(satir, 2, calistir(2));
            assertEquals(satir, Arrays.asList("Bağlantı sorunu: Tekrar dene Çık"), sorular);
        }
    }

    @Test public void kayittakiDosyaIndirilmezDokunulanYenidenHesaplanir() throws Exception {
        surum("", dosya("veri.txt", "dogru icerik"));
        assertEquals(1, calistir());
        File f = new File(kok, "veri.txt");
        long zaman = f.lastModified();
        // Kayit (karma, boyut, zaman) tutuyorsa dosya okunmaz bile: ayni boyda degisiklik yerinde kalir.
        yaz(f, "degisik ayni");
        f.setLastModified(zaman);
        assertEquals(1, calistir());
        assertEquals("degisik ayni", oku(f));
        // Zamani degisen dosyanin karmasi hesaplanir, tutmadigi icin yeniden indirilir.
        f.setLastModified(zaman - 60000);
        assertEquals(1, calistir());
        assertEquals("dogru icerik", oku(f));
        // calistir clears sorular on every run, so this checks only the third run.
        assertEquals(Collections.emptyList(), sorular);
    }

    @Test public void yarimIndirmeAraliklaSurerTamYanitBastanAlir() throws Exception {
        surum("", dosya("veri.bin", "0123456789abcdef"));
        File f = new File(kok, "veri.bin"), yarim = new File(kok, "veri.bin.indir");
        // Yarim dosyanin ilk 8 bayti bozuk: Range ile devam edilirse karma tutmaz, dosya silinip sorulur.
        yaz(yarim, "XXXXXXXX");
        // Choosing Tekrar dene after the mismatch retries the download, which then ends with the
        // right content.
        assertEquals(1, calistir(1));
        assertEquals(Arrays.asList("Bağlantı sorunu: Tekrar dene Çık"), sorular);
        assertEquals("0123456789abcdef", oku(f));
        // Range'i yok sayan sunucu 200 ile tum dosyayi verir; indirme bastan alinir.
        sunucu.durdur();
        // The new server listens on a new address, so adres is refreshed. Deleting f forces a
        // fresh download over the planted partial file.
        sunucu = new GuncellemeSunucusu(sunucuKlasor, false);
        adres = sunucu.adres();
        f.delete();
        yaz(yarim, "XXXXXXXX");
        assertEquals(1, calistir());
        assertEquals(Collections.emptyList(), sorular);
        assertEquals("0123456789abcdef", oku(f));
        assertFalse(yarim.exists());
    }

    @Test public void baglantiYokkenTamVeriyleOyunaGirilirEksikseCikilir() throws Exception {
        // Ilk indirme yarida kalir (b.txt sunucuda yok): inen a.txt'nin kaydi veriyi tam gostermez.
        String b = dosya("b.txt", "b");
        // A list line starts with the 64-character hash, so this removes b's blob and its download
        // fails after a.txt is written.
        new File(sunucuKlasor, "dosya/" + b.substring(0, 64)).delete();
        surum("", dosya("a.txt", "a"), b);
        assertEquals(2, calistir(2));
        assertEquals(Arrays.asList("Bağlantı sorunu: Tekrar dene Çık"), sorular);
        assertTrue(new File(kok, "a.txt").isFile());
        surum("", dosya("a.txt", "a"));
        assertEquals(1, calistir());
        sunucu.durdur();
        // With the server down but the recorded data complete, the second button reads Oyuna gir,
        // and choosing it returns 1.
        assertEquals(1, calistir(2));
        assertEquals(Arrays.asList("Bağlantı sorunu: Tekrar dene Oyuna gir"), sorular);
        // An empty root has no recorded data, so the same failure turns the second button back
        // into Çık.
        kok = gecici.newFolder("bos");
        assertEquals(2, calistir(2));
        assertEquals(Arrays.asList("Bağlantı sorunu: Tekrar dene Çık"), sorular);
    }

    @Test public void okunamayanSurumDosyasiGuncellemeHatasi() throws Exception {
        // Text that is not JSON, and JSON without a manifest field, both raise the update-error
        // dialog rather than the connection one.
        for (String surum : new String[] { "surum degil", "{\"veri\": 3}" }) {
            yaz(new File(sunucuKlasor, "surum.json"), surum);
            assertEquals(2, calistir(2));
            assertEquals(Arrays.asList("Güncelleme hatası: Tekrar dene Çık"), sorular);
        }
    }

    @Test public void mobilVeride50MbUstuSorulur() throws Exception {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a connected mobile network, 60000000 bytes triggers the question before any download
        // starts, so no .indir file exists after Çık.
        surum("", sha256(new byte[0]) + " 60000000 buyuk.pak");
        assertEquals(2, calistir(2));
        assertEquals(Arrays.asList("Mobil veri: Devam Çık"), sorular);
        assertFalse(new File(kok, "buyuk.pak.indir").exists());
    }

    @Test public void zorunluApkAdressizYalnizCikis() throws Exception {
        // apk_min without apk_url leaves a single visible button, Çık, and nothing from the list
        // is downloaded.
        surum(", \"apk_min\": 2", dosya("a.txt", "a"));
        assertEquals(2, calistir(2));
        assertEquals(Arrays.asList("Yeni sürüm gerekli: Çık"), sorular);
        assertFalse(new File(kok, "a.txt").exists());
    }

    @Test public void istegeBagliApkReddedilinceVeriyeGecilir() throws Exception {
        surum(", \"apk_son\": 2, \"apk_url\": \"" + adres + "yok.apk\"", dosya("a.txt", "a"));
        // Declining the optional APK with Sonra starts no activity, even though yok.apk is missing
        // on the server, and the data update continues.
        assertEquals(1, calistir(2));
        assertEquals(Arrays.asList("Yeni sürüm var: Güncelle Sonra"), sorular);
        assertTrue(new File(kok, "a.txt").isFile());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
