/*
 * Runs the startup update on a background thread. It fetches surum.json from the base URL and
 * applies its side data: opening texts, a tab-separated package list and APK version checks. It
 * then downloads the file list, compares each entry with the files under the root directory, and
 * downloads only what differs. Partial ".indir" files are resumed with HTTP Range and checked with
 * SHA-256 before being renamed into place. Progress goes to Emek99Activity's splash methods or to
 * a dialog built here, and questions block the worker until a button answers through a shared
 * lock. The result is published in sDurum, which stays 0 until run() finishes.
 */
package com.obratec.metin2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YEKTA2 açılış güncellemesi.
 *
 * Sunucudaki dosya listesini telefondaki dosyalarla karşılaştırır; farklı/eksik olanları indirir.
 * Mobil veri kullanılıyorsa büyük indirmelerden önce sorulur.
 *
 * Dosya listesi biçimi: "<sha256> <boyut> <göreli yol>"
 * Yerel kopya, telefonda guncel_manifest.txt adıyla tutulur ("<sha256> <boyut> <mtime> <göreli yol>").
 */
final class Emek99Guncelleme implements Runnable {

    /** 0 bekler, 1 oyuna girer, 2 çıkar. */
    static volatile int sDurum = 0;

    /** İndirilen yeni APK dosyasının adı. */
    static final String APK_AD = "YEKTA2_guncelleme.apk";

    /**
     * Used for all UI work, and its type decides whether progress goes to the splash methods or to
     * this class's own dialog.
     */
    private final Activity activity;
    private final String taban;
    /**
     * Root directory for every path in the list. It also holds guncel_manifest.txt and the
     * Settings folder.
     */
    private final File kok;

    /**
     * Created only by pencereKur, so these stay null when the activity is an Emek99Activity.
     */
    private ProgressBar cubuk;
    private TextView yazi;
    private AlertDialog pencere;
    /**
     * Written by the worker and read inside a posted UI runnable. A runnable that runs late shows
     * the newest values, not the ones current when it was posted.
     */
    private volatile String metin = "";
    private volatile int binde = -1;

    // sor() için senkronizasyon
    private final Object kilit = new Object();
    /**
     * 0 means no answer yet, 1 the positive button and 2 the negative one. It is read and written
     * only while holding kilit.
     */
    private int cevap = 0;

    private Emek99Guncelleme(Activity activity, String taban, String kok) {
        this.activity = activity;
        // A base without a trailing slash gets one, so "surum.json", the manifest name and
        // "dosya/<hash>" can be appended directly.
        this.taban = taban.endsWith("/") ? taban : taban + "/";
        this.kok = new File(kok);
    }

    static void baslat(Activity activity, String taban, String kok) {
        // Reset before the thread starts, so anything polling sDurum sees "waiting" until run()
        // stores 1 or 2. Every call starts a new thread.
        sDurum = 0;
        if (activity instanceof Emek99Activity) {
            ((Emek99Activity) activity).acilisYazi("Güncellemeler kontrol ediliyor…");
        }
        new Thread(new Emek99Guncelleme(activity, taban, kok), "YEKTA2-guncelleme").start();
    }

    @Override
    public void run() {
        // A normal return from calis means enter the game (1). Cikis, or any other Throwable such
        // as a NumberFormatException from a bad size field, means exit (2).
        int sonuc;
        try {
            calis();
            sonuc = 1;
        } catch (Cikis planli) {
            sonuc = 2;
        } catch (Throwable t) {
            Log.e("obratec", "GUNCELLEME beklenmeyen hata: " + t);
            sonuc = 2;
        }
        // Ayrı pencereyi kapat
        ui(new Runnable() { public void run() {
            if (pencere != null) pencere.dismiss();
            pencere = null;
        } });
        // Emek99Activity modunda açılış çubuğunu kapat; oyuna geçiliyorsa yükleniyor yazısına dön
        if (activity instanceof Emek99Activity) {
            ((Emek99Activity) activity).acilisIlerleme(-1, null, null);
        }
        if (sonuc == 1 && activity instanceof Emek99Activity) {
            ((Emek99Activity) activity).acilisYazi("Oyun yükleniyor…");
        }
        // Stored last, after the cleanup calls are issued. The dialog dismissal is only queued, so
        // it may run after the state becomes visible.
        sDurum = sonuc;
    }

    private void calis() throws Cikis {
        ui(new Runnable() { public void run() {
            // Keeps the screen on during long downloads. This class never clears the flag.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Emek99Activity açılış metnini kendisi çizer; ayrı pencere yalnızca başka Activity'lerde açılır
            if (!(activity instanceof Emek99Activity)) pencereKur();
        } });
        // Read once before the retry loop, so records added during a failed attempt are kept for
        // the next one.
        Map<String, String[]> yerel = yerelOku(); // dosya → [sha, boyut, mtime]

        // Each pass is one full attempt. It ends only by return, by Cikis, or by continue when the
        // user picks retry after an error.
        for (;;) {
            try {
                goster("Güncellemeler kontrol ediliyor…", -1);

                // Side data is applied before the file list. apkDenetle can throw Cikis and stop
                // the run before any game file is fetched.
                JSONObject surum = new JSONObject(oku(taban + "surum.json"));
                yazilariAl(surum);
                bozkurtListeAl(surum);
                apkDenetle(surum);

                // 1) Dosya listesini al
                List<String[]> liste = listeOku(oku(taban + surum.getString("manifest")));

                // 2) Karşılaştır
                List<String[]> indirilecek = karsilastir(liste, yerel);
                // Total bytes still needed, for example 10 MB + 30 MB = 40 MB. It drives the space
                // check, the metered-data question and the overall progress scale.
                long toplam = 0;
                for (String[] d : indirilecek) toplam += Long.parseLong(d[1]);

                // 3) İndir (yer ve mobil veri sorusuyla)
                if (toplam > 0) {
                    // Both checks run before any byte is fetched, so a refusal leaves no partial
                    // files behind.
                    yerKontrol(toplam);
                    veriSorusu(toplam);
                    indir(indirilecek, toplam, yerel);
                    goster("Dosyalar kontrol ediliyor…", -1);
                }

                // Pruning happens only after a fully successful pass. Records for paths no longer
                // in the list are dropped from the saved copy.
                yerelYaz(yerel, liste); // listede olmayan eski kayıtları çıkar
                Log.i("obratec", "GUNCELLEME tamam: veri " + surum.optInt("veri") +
                        ", inen " + indirilecek.size() + " dosya, " + (toplam >> 20) + " MB");
                return;

            } catch (IOException e) {
                // Covers unreachable hosts, non-200 replies, a malformed or empty list, and
                // incomplete or corrupt downloads.
                Log.e("obratec", "GUNCELLEME baglanti: " + e);
                // The offline fallback depends only on recorded sizes matching the files on disk,
                // not on hashes.
                boolean tamYerel = yerelTam(yerel);
                int cvp = sor("Bağlantı sorunu",
                        Emek99Dil.t("Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını kontrol edip tekrar dene.")
                        + (tamYerel ? "\n\n" + Emek99Dil.t("Telefondaki veri tam; yine de oyuna girebilirsin.") : ""),
                        "Tekrar dene", tamYerel ? "Oyuna gir" : "Çık");
                if (cvp == 1) continue;
                // Returning normally makes run() set 1, so the game starts with the files already
                // on the phone.
                if (tamYerel) return;
                throw new Cikis();
            } catch (JSONException e) {
                // Raised when surum.json is not valid JSON or has no "manifest" key.
                Log.e("obratec", "GUNCELLEME surum dosyasi: " + e);
                if (sor("Güncelleme hatası", "Sürüm bilgisi okunamadı. Biraz sonra tekrar dene.",
                        "Tekrar dene", "Çık") == 1) continue;
                throw new Cikis();
            }
        }
    }

    // ---- APK güncellemesi (zorunlu ve isteğe bağlı) ----

    /**
     * Uygulamanın kendisinin (APK) güncellenmesi gerekip gerekmediğine bakar ve gerekiyorsa sorar.
     * surum.json içindeki "apk_min" ve "apk_son" alanları yoksa (optInt varsayılanı 0) güncelleme istenmez.
     * Kurulu sürüm apk_min'den eskiyse güncellenmeden oyuna girilemez.
     */
    private void apkDenetle(JSONObject surum) throws Cikis {
        // Stays 0 if the package lookup fails, so any positive apk_min then forces an update.
        int kuruluSurum = 0;
        try {
            kuruluSurum = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) { }

        String url = surum.optString("apk_url", ""), sha = surum.optString("apk_sha256", "");

        // Güncel sürüm kuruluysa önbellekte kalan APK dosyalarını sil
        if (kuruluSurum >= surum.optInt("apk_son", 0)) apkTemizle();

        // Mandatory path. This block never returns normally: it either keeps offering the update
        // or throws Cikis.
        if (kuruluSurum < surum.optInt("apk_min", 0)) {
            // The question is asked again after each install or browser attempt. Only the negative
            // button ends the loop. With an empty url no usable positive label is passed.
            while (sor("Yeni sürüm gerekli",
                    "Oynamak için YEKTA2'nin yeni sürümünü kurman gerekiyor.",
                    url.length() > 0 ? "Güncelle" : null, "Çık") == 1)
                apkGuncelle(url, sha);
            throw new Cikis();
        }
        // Optional update, offered only when a url exists. Declining, or a failed attempt,
        // continues with the game data update.
        if (kuruluSurum < surum.optInt("apk_son", 0) && url.length() > 0
                && sor("Yeni sürüm var", "YEKTA2'nin yeni sürümü çıktı. Şimdi güncellemek ister misin?",
                "Güncelle", "Sonra") == 1)
            apkGuncelle(url, sha);
    }

    /** Yeni sürümü indirip kurmayı dener; olmazsa adresi tarayıcıda açar. */
    private void apkGuncelle(String url, String sha) {
        File apk = null;
        // Any failure, including a hash mismatch, leaves apk null and falls back to opening the
        // url in the browser.
        try { apk = apkIndir(url, sha); }
        catch (Exception e) { Log.e("obratec", "GUNCELLEME APK indirilemedi: " + e); }
        if (apk == null || !apkKur(apk)) tarayici(url);
        // Resets the status text that apkIndir left showing download progress.
        goster("Güncellemeler kontrol ediliyor…", -1);
    }

    private File apkDizin() {
        File d = new File(activity.getCacheDir(), "apk");
        d.mkdirs();
        return d;
    }

    /** Önbellekte kalan güncelleme APK dosyalarını temizler. */
    private void apkTemizle() {
        // Removes both the finished and the partial APK. Failed deletes are ignored.
        try {
            File dizin = new File(activity.getCacheDir(), "apk");
            new File(dizin, APK_AD).delete();
            new File(dizin, APK_AD + ".indir").delete();
        } catch (Exception e) { }
    }

    /**
     * Yeni APK'yı önbelleğe indirir. Varsa yarım kalan önceki indirmeden devam eder.
     * Karma uyuşmuyorsa dosyayı siler ve hata atar.
     * indir() ile aynı Range / SHA-256 / geçici-nihai dosya deseni.
     */
    private File apkIndir(String url, String sha) throws IOException {
        File nihai = new File(apkDizin(), APK_AD);
        File gecici = new File(apkDizin(), APK_AD + ".indir");

        // Daha önce tam ve doğru indirildiyse yeniden kullan
        if (sha.length() > 0 && nihai.isFile() && sha.equalsIgnoreCase(sha256(nihai))) return nihai;
        // The unverified final file is removed so that only a verified download can later be
        // renamed onto this name.
        nihai.delete();

        // Bytes already in the partial file become the resume offset for the Range header.
        long varOlan = gecici.isFile() ? gecici.length() : 0;
        HttpURLConnection c = baglan(url);
        if (varOlan > 0) c.setRequestProperty("Range", "bytes=" + varOlan + "-");
        int kod = c.getResponseCode();
        // A 200 reply carries the whole body, so the offset drops to 0 and setLength below
        // truncates the partial file.
        if (kod == HttpURLConnection.HTTP_OK) varOlan = 0; // sunucu Range isteğini dikkate almadı, baştan al
        else if (kod != HttpURLConnection.HTTP_PARTIAL) { c.disconnect(); throw new IOException("HTTP " + kod); }

        // On 206 the length covers only the rest. Example: 30 MB present plus 70 MB sent gives 100
        // MB. An unknown length (-1) leaves progress indeterminate and skips the size check.
        long toplam = c.getContentLength();
        if (toplam > 0) toplam += varOlan;

        byte[] buf = new byte[65536];
        long gecen = 0, baslangic = SystemClock.uptimeMillis(), sonGoster = 0;
        InputStream in = c.getInputStream();
        RandomAccessFile rf = new RandomAccessFile(gecici, "rw");
        try {
            rf.setLength(varOlan);
            rf.seek(varOlan);
            int n;
            while ((n = in.read(buf)) > 0) {
                rf.write(buf, 0, n);
                varOlan += n;
                gecen += n;
                long simdi = SystemClock.uptimeMillis();
                // The UI is refreshed at most every 200 ms. Per-mille progress is 1000 * done /
                // total, for example 40/100 MB → 400.
                if (simdi - sonGoster > 200) {
                    if (toplam > 0)
                        goster("Yeni sürüm indiriliyor…", (int) (1000 * varOlan / toplam),
                               boyut(varOlan) + " / " + boyut(toplam),
                               hizKalan(gecen, simdi - baslangic, toplam - varOlan));
                    else
                        goster("Yeni sürüm indiriliyor…", -1, boyut(varOlan), "");
                    sonGoster = simdi;
                }
            }
        } finally { rf.close(); in.close(); c.disconnect(); }

        // A short file is kept for a later resume. A hash mismatch below deletes it so the next
        // attempt starts from zero.
        if (toplam > 0 && gecici.length() != toplam) throw new IOException("eksik indi " + gecici.length() + "/" + toplam);
        if (sha.length() > 0) {
            String k = sha256(gecici);
            if (k == null || !k.equalsIgnoreCase(sha)) { gecici.delete(); throw new IOException("bozuk indi"); }
        }
        if (!gecici.renameTo(nihai)) throw new IOException("yerine konamadi");
        Log.i("obratec", "GUNCELLEME APK indi: " + nihai.length() + " bayt");
        return nihai;
    }

    /**
     * Önbelleğe indirilen APK'nın kurulum ekranını content:// adresiyle açar.
     * Açılamazsa false döner.
     */
    private boolean apkKur(File apk) {
        try {
            goster("Yeni sürüm kuruluyor…", -1);
            // The URI uses the authority "<package>.apk" and the file name. The read-permission
            // flag lets the installer open it.
            Uri uri = Uri.parse(
                    "content://" + activity.getPackageName() + ".apk/" + apk.getName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(i);
            Log.i("obratec", "GUNCELLEME kurulum ekrani acildi");
            // true means only that the installer screen was started, not that the install
            // finished.
            return true;
        } catch (Exception e) {
            Log.e("obratec", "GUNCELLEME kurulum ekrani acilamadi: " + e);
            return false;
        }
    }

    // ---- karşılaştırma ----

    private List<String[]> karsilastir(List<String[]> liste, Map<String, String[]> yerel) {
        // Also updates yerel in place for files whose hash is recomputed and found correct.
        goster("Dosyalar kontrol ediliyor…", -1);
        List<String[]> indir = new ArrayList<String[]>();
        for (String[] d : liste) {
            File f = new File(kok, d[2]);
            long boyut = Long.parseLong(d[1]);
            // Dosya yoksa ya da boyutu tutmazsa indir
            if (!f.isFile() || f.length() != boyut) { indir.add(d); continue; }
            // Yerel kayıt tam olarak aynı mı? → karma hesaplamaya gerek yok (ucuz)
            String[] k = yerel.get(d[2]);
            // Cheap path: the recorded hash, size string and mtime must all match exactly, so
            // touching a file forces a rehash.
            if (k != null && k[0].equals(d[0]) && k[1].equals(d[1])
                          && k[2].equals(String.valueOf(f.lastModified()))) continue;
            // Aksi halde karmayı hesapla; tutuyorsa kaydı güncelle
            String r = sha256(f);
            // The record gets the current mtime so the next start can take the cheap path for this
            // file.
            if (r != null && r.equals(d[0])) {
                yerel.put(d[2], new String[]{ d[0], d[1], String.valueOf(f.lastModified()) });
                continue;
            }
            // Reached when the size matches but the content does not.
            indir.add(d);
        }
        return indir;
    }

    // ---- yer ve veri sorusu ----

    private void yerKontrol(long gerek) throws Cikis {
        // Asks for 64 MB more than the download, so a 200 MB update needs 264 MB free. The loop
        // checks again after each retry.
        while (kok.getUsableSpace() < gerek + (64 << 20)) {
            int c = sor("Telefonda yer yok",
                    Emek99Dil.f("İndirme için %1$s boş yer gerekiyor, telefonda %2$s var. Biraz yer açıp tekrar dene.",
                            mb(gerek + (64 << 20)), mb(kok.getUsableSpace())),
                    "Tekrar dene", "Çık");
            if (c != 1) throw new Cikis();
        }
    }

    private void veriSorusu(long toplam) throws Cikis {
        boolean mobil = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure leaves mobil false, so no question is asked.
            mobil = cm != null && cm.isActiveNetworkMetered();   // ücretli ağ = çoğunlukla hücresel
        } catch (Exception e) { }
        // 50 MB'nin altında soru sorma; çok küçük güncellemelerde rahatsız etme
        if (mobil && toplam > (50 << 20)) {
            // Asked only on a metered network and only above 50 MB (52,428,800 bytes). Any answer
            // but "Devam" exits.
            if (sor("Mobil veri", Emek99Dil.f("%1$s indirilecek. Mobil veri kullanıyorsun; Wi-Fi önerilir.", mb(toplam)),
                    "Devam", "Çık") != 1) throw new Cikis();
        }
    }

    // ---- indirme ----

    private void indir(List<String[]> liste, long toplam, Map<String, String[]> yerel) throws IOException {
        byte[] buf = new byte[65536];
        // bitti counts bytes of finished files. gecen counts bytes received in this call and feeds
        // the speed estimate.
        long bitti = 0, baslangic = SystemClock.uptimeMillis();
        long gecen = 0, sonGoster = 0;
        // Kaydi olmayan dosyalar listedeki boyutla kaydedilir; inene kadar yerelTam onlari eksik
        // gorur. Zaman 0 oldugundan karsilastir bunlarin karmasini yeniden hesaplar.
        for (String[] d : liste) if (!yerel.containsKey(d[2])) yerel.put(d[2], new String[]{ d[0], d[1], "0" });

        for (String[] d : liste) {
            File nihai = new File(kok, d[2]);
            File gecici = new File(kok, d[2] + ".indir");
            long boyut = Long.parseLong(d[1]);
            if (nihai.getParentFile() != null) nihai.getParentFile().mkdirs();

            long varOlan = gecici.isFile() ? gecici.length() : 0;
            // A partial file larger than the expected size cannot be resumed, so it is discarded.
            if (varOlan > boyut) { gecici.delete(); varOlan = 0; }

            // When the partial file is already full size, no request is made and only verification
            // runs.
            if (varOlan < boyut) {
                // Files are fetched by hash, so identical contents at different paths share one
                // URL.
                HttpURLConnection c = baglan(taban + "dosya/" + d[0]);
                if (varOlan > 0) c.setRequestProperty("Range", "bytes=" + varOlan + "-");
                int kod = c.getResponseCode();
                if (kod == HttpURLConnection.HTTP_OK) varOlan = 0; // tam içerik döndü, baştan al
                else if (kod != HttpURLConnection.HTTP_PARTIAL) {
                    c.disconnect();
                    throw new IOException("HTTP " + kod + " (" + d[2] + ")");
                }

                InputStream in = c.getInputStream();
                RandomAccessFile rf = new RandomAccessFile(gecici, "rw");
                try {
                    rf.setLength(varOlan);
                    rf.seek(varOlan);
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        rf.write(buf, 0, n);
                        varOlan += n;
                        gecen   += n;
                        long simdi = SystemClock.uptimeMillis();
                        if (simdi - sonGoster > 200) {
                            // Overall progress across all files, for example 300 MB finished plus
                            // 20 MB of the current file = 320 MB of toplam.
                            long geride = bitti + varOlan;
                            goster("Oyun verileri indiriliyor…", (int) (1000 * geride / toplam),
                                   boyut(geride) + " / " + boyut(toplam),
                                   hizKalan(gecen, simdi - baslangic, toplam - geride));
                            sonGoster = simdi;
                        }
                    }
                } finally { rf.close(); in.close(); c.disconnect(); }
            }

            // Size is checked before hashing. A short file stays in place so the next attempt
            // resumes it.
            if (gecici.length() != boyut) throw new IOException("eksik indi: " + d[2]);
            String k = sha256(gecici);
            if (k == null || !k.equals(d[0])) {
                gecici.delete();
                throw new IOException("dosya bozuk indi: " + d[2]);
            }
            // The old file is removed first so the rename can take its place.
            if (nihai.exists()) nihai.delete();
            if (!gecici.renameTo(nihai)) throw new IOException("yerine konamadı: " + d[2]);
            // The mtime is taken after the rename, matching what karsilastir later compares.
            yerel.put(d[2], new String[]{ d[0], d[1], String.valueOf(nihai.lastModified()) });
            // Saved without pruning after every file, so an interruption keeps the progress made
            // so far.
            yerelYaz(yerel, null);   // her dosya bitince kaydet, kesintide kaybolmasın
            bitti += boyut;
        }
    }

    // ---- yardımcılar ----

    private Map<String, String[]> yerelOku() {
        // A missing or unreadable record file yields an empty map, so every file then goes through
        // the size and hash checks.
        Map<String, String[]> m = new HashMap<String, String[]>();
        try {
            String[] s = new String(dosyaOku(new File(kok, "guncel_manifest.txt")), "UTF-8").split("\n");
            for (String l : s) {
                // The limit of 4 keeps spaces inside the path. Lines with fewer fields are
                // skipped.
                String[] p = l.trim().split(" ", 4);
                if (p.length == 4) m.put(p[3], new String[]{ p[0], p[1], p[2] });
            }
        } catch (IOException e) { }
        return m;
    }

    private void yerelYaz(Map<String, String[]> yerel, List<String[]> liste) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : yerel.entrySet()) {
            // A null list means save everything. This form is used mid-download.
            if (liste != null) {
                // Güncel listede olmayan kayıtlar yazılmaz
                boolean var = false;
                // Linear search per record, so the cost grows with records times list entries.
                for (String[] d : liste) if (d[2].equals(e.getKey())) { var = true; break; }
                if (!var) continue;
            }
            String[] k = e.getValue();
            sb.append(k[0]).append(' ').append(k[1]).append(' ').append(k[2]).append(' ').append(e.getKey()).append('\n');
        }
        try {
            // Written to ".yeni" first and then renamed, so a failed write never replaces the
            // existing record file.
            File gecici = new File(kok, "guncel_manifest.txt.yeni");
            FileOutputStream o = new FileOutputStream(gecici);
            o.write(sb.toString().getBytes("UTF-8"));
            o.close();
            gecici.renameTo(new File(kok, "guncel_manifest.txt"));
        } catch (IOException e) {
            Log.e("obratec", "GUNCELLEME yerel liste yazilamadi: " + e);
        }
    }

    /** Bütün yerel dosyalar tam boyutta mı — ağ yokken oyuna geçmek için. */
    private boolean yerelTam(Map<String, String[]> yerel) {
        // With no records, offline entry is never offered, for example on a first install.
        if (yerel.isEmpty()) return false;
        for (Map.Entry<String, String[]> e : yerel.entrySet()) {
            File f = new File(kok, e.getKey());
            if (!f.isFile() || !String.valueOf(f.length()).equals(e.getValue()[1])) return false;
        }
        return true;
    }

    /**
     * Each line becomes [hash, size, path], for example "<64 hex> 1048576 data/x.bin". The limit
     * of 3 keeps spaces in the path. Blank lines and "#" lines are skipped.
     */
    private static List<String[]> listeOku(String metin) throws IOException {
        List<String[]> liste = new ArrayList<String[]>();
        for (String s : metin.split("\n")) {
            s = s.trim();
            if (s.length() == 0 || s.startsWith("#")) continue;
            String[] p = s.split(" ", 3);
            // Paths containing ".." or starting with "/" are rejected, so every path stays under
            // kok. The size field is not checked here.
            if (p.length != 3 || p[0].length() != 64
                    || p[2].contains("..") || p[2].startsWith("/"))
                throw new IOException("dosya listesi bozuk: " + s);   // yol dışına çıkmayı da burada keser
            liste.add(p);
        }
        // An empty list is treated as an IOException, so it reaches the connection-problem dialog.
        if (liste.isEmpty()) throw new IOException("dosya listesi bos");
        return liste;
    }

    private HttpURLConnection baglan(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts of 10 s to connect and 30 s per read. Exceeding either raises an IOException,
        // which leads to the retry dialog.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "YEKTA2-mobil");
        return c;
    }

    /** Adresi metin olarak okur; 200 dışındaki yanıtlarda hataya dosya adı eklenir. */
    private String oku(String url) throws IOException {
        HttpURLConnection c = baglan(url);
        try {
            int kod = c.getResponseCode();
            // Only the last path segment of the URL goes into the message.
            if (kod != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + kod +
                    " (" + url.substring(url.lastIndexOf('/') + 1) + ")");
            InputStream in = c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            return new String(b.toByteArray(), "UTF-8");
        } finally { c.disconnect(); }
    }

    private static byte[] dosyaOku(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        } finally { in.close(); }
    }

    /**
     * Returns lowercase hex, or null on any error such as a missing file. Callers treat null as a
     * mismatch.
     */
    private static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[262144];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps negative bytes as two-digit hex.
            for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String mb(long b) {
        // Truncates, so 1.9 MB shows as "1 MB".
        return (b >> 20) + " MB";
    }

    private static String boyut(long b) {
        if (b < (1L << 30)) return (b >> 20) + " MB";
        // At 1 GiB and above it shows two decimals with a comma, for example 1,610,612,736 bytes →
        // "1,50 GB".
        return String.format(Locale.ROOT, "%.2f GB", b / 1073741824.0).replace('.', ',');
    }

    /** İndirme hızı ve kalan süre satırı; ölçülebilecek kadar akış yoksa boş döner. */
    private static String hizKalan(long gecen, long sureMs, long kalan) {
        // Returns nothing during the first 1.5 s, when a speed estimate would be unreliable.
        if (sureMs < 1500 || gecen <= 0) return "";   // ölçmeye yetecek kadar akış yok
        double bps = gecen * 1000.0 / sureMs;
        boolean tr = Emek99Dil.tr();
        String sn = tr ? " sn" : " s", dk = tr ? " dk" : " min", sa = tr ? " sa " : " h ";
        String hiz = String.format(Locale.ROOT, tr ? "%.1f MB/sn" : "%.1f MB/s", bps / 1048576.0).replace('.', ',');
        // Remaining seconds at the average speed, for example 90 MB at 3 MB/s → 30 s.
        long saniye = (long) (kalan / bps);
        String sure;
        // Below a minute at least "~1" is shown. 150 s rounds up to "~3" minutes, and 3700 s gives
        // 1 hour 1 minute.
        if (saniye < 60) sure = "~" + Math.max(1, saniye) + sn;
        else if (saniye >= 3600) sure = "~" + (saniye / 3600) + sa +
                (saniye % 3600 / 60) + dk;
        else sure = "~" + ((saniye + 59) / 60) + dk;
        return hiz + "  ·  " + Emek99Dil.t("kalan") + " " + sure;
    }

    /**
     * Sürüm dosyasındaki "bozkurt_paketler" girdilerini Settings/bozkurt_mobil.txt dosyasına
     * sekmeyle ayrılmış satırlar olarak yazar. Girdi yoksa dosya yazılmaz, mevcut kopya yerinde kalır.
     */
    private void bozkurtListeAl(JSONObject surum) {
        try {
            JSONArray liste = surum.optJSONArray("bozkurt_paketler");
            if (liste == null) return;
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (int i = 0; i < liste.length(); i++) {
                JSONArray g = liste.optJSONArray(i);
                // Entries need at least three elements. The description has tabs and newlines
                // replaced so each entry stays on one line.
                if (g == null || g.length() < 3) continue;
                String md5 = g.optString(0, "").trim();
                String aciklama = g.optString(1, "").replace('\t', ' ').replace('\n', ' ').trim();
                int guven = g.optInt(2, 0);
                // Entries with an empty first field, a tab in it, or a third value outside 3..5
                // are dropped. An array with no valid entries still writes an empty file.
                if (md5.length() == 0 || md5.indexOf('\t') >= 0 || guven < 3 || guven > 5) continue;
                sb.append(md5).append('\t').append(aciklama).append('\t').append(guven).append('\n');
                n++;
            }
            File ds = new File(kok, "Settings");
            ds.mkdirs();
            // Written to ".yeni" first and then renamed, like the record file.
            File gecici = new File(ds, "bozkurt_mobil.txt.yeni");
            FileOutputStream o = new FileOutputStream(gecici);
            o.write(sb.toString().getBytes("UTF-8"));
            o.close();
            if (!gecici.renameTo(new File(ds, "bozkurt_mobil.txt")))
                Log.e("obratec", "GUNCELLEME bozkurt listesi yazilamadi");
            Log.i("obratec", "GUNCELLEME bozkurt listesi: " + n + " program");
        } catch (Exception e) {
            Log.e("obratec", "GUNCELLEME bozkurt listesi: " + e);
        }
    }

    /** Açılış yazılarını sürüm dosyasından alır. */
    private void yazilariAl(JSONObject surum) {
        try {
            JSONArray yaz = surum.optJSONArray("acilis_yazilari");
            // Texts are passed on only to an Emek99Activity. Blank items are skipped.
            if (yaz == null || yaz.length() == 0 || !(activity instanceof Emek99Activity)) return;
            List<String> liste = new ArrayList<String>();
            for (int i = 0; i < yaz.length(); i++) {
                String s = yaz.optString(i, "").trim();
                if (s.length() > 0) liste.add(s);
            }
            if (!liste.isEmpty()) ((Emek99Activity) activity).acilisYazilari(liste.toArray(new String[0]));
        } catch (Exception e) {
            Log.e("obratec", "GUNCELLEME acilis yazilari: " + e);
        }
    }

    private void ui(Runnable r) {
        // Posts to the UI thread. When called on the UI thread itself, Android runs the runnable
        // immediately.
        activity.runOnUiThread(r);
    }

    private void pencereKur() {
        LinearLayout kok = new LinearLayout(activity);
        kok.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of padding, converted to pixels with the screen density.
        int dp = (int) (20 * activity.getResources().getDisplayMetrics().density);
        kok.setPadding(dp, dp, dp, dp);
        yazi = new TextView(activity);
        yazi.setTextSize(16);
        cubuk = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum of 1000 matches the per-mille scale used by goster.
        cubuk.setMax(1000);
        kok.addView(yazi);
        kok.addView(cubuk);
        pencere = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("YEKTA2")
                .setView(kok)
                .setCancelable(false)
                .create();
        pencere.show();
    }

    /**
     * Shows the message with no side texts.
     */
    private void goster(String m, int b) { goster(m, b, null, null); }

    /** b: 0..1000 ya da belirsiz çubuk için -1. */
    private void goster(String m, final int b, final String sol, final String sag) {
        // Translated once, so the splash and the dialog show the same string.
        final String ceviri = Emek99Dil.t(m);   // tek çeviri iki yoldan da geçsin
        if (activity instanceof Emek99Activity) {
            ((Emek99Activity) activity).acilisYazi(ceviri);
            ((Emek99Activity) activity).acilisIlerleme(b, sol, sag);
            // In splash mode metin and binde are never set, and the dialog fields stay unused.
            return;
        }
        metin = ceviri;
        binde = b;
        ui(new Runnable() { public void run() {
            // The dialog may not be built yet, because pencereKur and this runnable are both
            // queued.
            if (yazi == null) return;
            yazi.setText(metin);
            cubuk.setIndeterminate(binde < 0);
            // Progress is set only for a determinate value. -1 switches the bar to indeterminate.
            if (binde >= 0) cubuk.setProgress(binde);
        } });
    }

    /**
     * Blocks until a button is pressed and returns 1 or 2. It must run on the worker thread: on
     * the UI thread the click could never arrive while this waits.
     */
    private int sor(String bas, String soru, String evet, String hayir) {
        final String b = Emek99Dil.t(bas), s = Emek99Dil.t(soru), e = Emek99Dil.t(evet), h = Emek99Dil.t(hayir);
        // Cleared before the dialog is posted, so an answer left from an earlier question cannot
        // end this wait.
        synchronized (kilit) { cevap = 0; }
        ui(new Runnable() { public void run() {
            AlertDialog.Builder d = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(b).setMessage(s).setCancelable(false);
            // The positive button is added only when its label is non-null. The negative button is
            // always present.
            if (e != null) d.setPositiveButton(e, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { yanit(1); } });
            d.setNegativeButton(h, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { yanit(2); } });
            d.show();
        } });
        synchronized (kilit) {
            while (cevap == 0) {
                // An interrupt counts as the negative answer.
                try { kilit.wait(); } catch (InterruptedException ex) { return 2; }
            }
            return cevap;
        }
    }

    private void yanit(int kim) {
        // Runs on the UI thread from a button. notifyAll wakes the worker waiting in sor.
        synchronized (kilit) { cevap = kim; kilit.notifyAll(); }
    }

    private void tarayici(String url) {
        try {
            // Failures to open the url are logged and ignored. The APK loop then asks again.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("obratec", "GUNCELLEME tarayici: " + e);
        }
    }

    /**
     * Carries a user-chosen or unrecoverable exit up to run(), which turns it into state 2.
     */
    private static final class Cikis extends Exception { }
}
