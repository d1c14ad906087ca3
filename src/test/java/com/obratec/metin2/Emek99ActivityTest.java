/*
 * Robolectric tests for how Emek99Activity starts up. They cover the splash dialog and its texts,
 * the soft-keyboard path that turns input into text read by metinAl, and the crash and report
 * files found at start. Each test stages its files in the Settings folder before calling ac(),
 * because the activity reads them while it starts. The static last-Enter time and the static text
 * buffer can carry over between tests, so keyboard tests reset them through klavyeBaglantisi. The
 * update and restart tests reuse ac, yazilar, yaz and oku.
 */
package com.obratec.metin2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Emek99ActivityTest {

    /**
     * setup() drives a new activity through create, start, resume and visible. By the time it
     * returns, the splash dialog and the keyboard view already exist.
     */
    static Emek99Activity ac() {
        return Robolectric.buildActivity(Emek99Activity.class).setup().get();
    }

    /** Acilis ekranindaki yazilar agac sirasiyla: baslik, sol, yuzde, sag, donen yazi. */
    static List<TextView> yazilar(Dialog acilis) {
        List<TextView> l = new ArrayList<>();
        topla(acilis.findViewById(android.R.id.content), l);
        return l;
    }

    /**
     * The walk adds the view itself before its children, so the list follows layout-tree order.
     */
    private static void topla(View v, List<TextView> l) {
        if (v instanceof TextView) l.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) topla(((ViewGroup) v).getChildAt(i), l);
    }

    /**
     * Settings under the app files dir is where the activity finds locale.cfg and the crash and
     * report files. mkdirs lets a test write there before any activity exists.
     */
    static File ayarlar() {
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Settings");
        d.mkdirs();
        return d;
    }

    static void yaz(File f, String metin) throws Exception {
        Files.write(f.toPath(), metin.getBytes(StandardCharsets.UTF_8));
    }

    static String oku(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void acilisEkraniResimBaslikVeKlavyeGorunumu() {
        Emek99Activity a = ac();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        ViewGroup icerik = a.findViewById(android.R.id.content);
        // The last child of the content view must be a text-editor view, so the soft keyboard can
        // attach to the game screen.
        assertTrue(icerik.getChildAt(icerik.getChildCount() - 1).onCheckIsTextEditor());
        Dialog acilis = ShadowDialog.getLatestDialog();
        assertTrue(acilis.isShowing());
        View kok = acilis.findViewById(android.R.id.content);
        // The splash image is the first child of the first child of the dialog's content root.
        // This cast chain breaks if that nesting changes.
        ImageView resim = (ImageView) ((ViewGroup) ((ViewGroup) kok).getChildAt(0)).getChildAt(0);
        assertNotNull(resim.getDrawable());
        List<TextView> y = yazilar(acilis);
        assertEquals("OYUN YÜKLENİYOR…", y.get(0).getText().toString());
        assertEquals(View.INVISIBLE, ((View) y.get(1).getParent()).getVisibility());
        assertTrue(Emek99Dil.var(y.get(4).getText().toString()));
    }

    @Test public void seciliDildeAcilisIlkYaziDahil() throws Exception {
        // locale.cfg must exist before ac(), because the language is taken at startup. With "0 1
        // en" even the first splash title is English.
        yaz(new File(ayarlar(), "locale.cfg"), "0 1 en\n");
        ac();
        List<TextView> y = yazilar(ShadowDialog.getLatestDialog());
        assertEquals("LOADING GAME…", y.get(0).getText().toString());
        // The default rotating texts are a private static array, read here by reflection. Each
        // entry is passed through Emek99Dil.t, and the shown text must equal one of the results.
        Field f = Emek99Activity.class.getDeclaredField("VARSAYILAN_YAZILAR");
        f.setAccessible(true);
        List<String> ingilizce = new ArrayList<>();
        for (String s : (String[]) f.get(null)) ingilizce.add(Emek99Dil.t(s));
        assertTrue(y.get(4).getText().toString(), ingilizce.contains(y.get(4).getText().toString()));
    }

    @Test public void oyunAcilisiDenetler() {
        Emek99Activity a = ac();
        Dialog acilis = ShadowDialog.getLatestDialog();
        List<TextView> y = yazilar(acilis);
        View satir = (View) y.get(1).getParent();
        // The title is shown upper-cased, so Bağlanılıyor becomes BAĞLANILIYOR.
        a.acilisYazi("Bağlanılıyor");
        assertEquals("BAĞLANILIYOR", y.get(0).getText().toString());
        // 537 shows as %53, that is tenths of a percent with the remainder dropped. The left text
        // appears as given, and a null right text becomes empty. A negative value hides the row
        // again.
        a.acilisIlerleme(537, "12 MB / 40 MB", null);
        assertEquals(View.VISIBLE, satir.getVisibility());
        assertEquals("%53", y.get(2).getText().toString());
        assertEquals("12 MB / 40 MB", y.get(1).getText().toString());
        assertEquals("", y.get(3).getText().toString());
        a.acilisIlerleme(-1, null, null);
        assertEquals(View.INVISIBLE, satir.getVisibility());
        a.acilisYazilari(new String[] { "Sunucudan gelen yazı" });
        // Advancing the looper clock six seconds lets the rotating text move on. With one supplied
        // entry, that entry is the only text it can land on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Sunucudan gelen yazı", y.get(4).getText().toString());
        a.acilisKapat();
        assertFalse(acilis.isShowing());
        // After the splash is closed these calls must be tolerated; the test passes only if
        // neither throws.
        a.acilisYazi("sonra");
        a.acilisIlerleme(10, "a", "b");
    }

    /** 300 ms kurali onceki testlerin saatinden etkilenmesin. */
    private static InputConnection klavyeBaglantisi(Emek99Activity a) throws Exception {
        Field f = Emek99Activity.class.getDeclaredField("sSonEnter");
        f.setAccessible(true);
        // Zeroing the static sSonEnter and idling one second puts the last Enter well outside the
        // window. metinAl then drains text an earlier test left in the buffer.
        f.setLong(null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Emek99Activity.metinAl();
        a.klavye(true);
        return a.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo());
    }

    @Test public void klavyeMetniOyunaIletir() throws Exception {
        Emek99Activity a = ac();
        InputConnection ic = klavyeBaglantisi(a);
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Composing text is never delivered. Only the committed word plus one newline for Done
        // reach the game, and the buffer is empty after one read.
        ic.setComposingText("merh", 1);
        ic.commitText("merhaba", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("merhaba\n", Emek99Activity.metinAl());
        assertNull(Emek99Activity.metinAl());
        a.klavye(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test public void silmeOnceBilesimdenCiftEnterYutulur() throws Exception {
        InputConnection ic = klavyeBaglantisi(ac());
        ic.setComposingText("ab", 1);
        // Three deletions with two composing characters pending: two cancel the uncommitted ab,
        // and only the third reaches the game as a backspace.
        ic.deleteSurroundingText(3, 0);
        ic.finishComposingText();
        // The Enter key press and the Done action in the same instant give a single newline.
        // Idling 300 ms then reopens the window, so the Done after x counts, giving \b\nx\n.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ic.setComposingText("x", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("\b\nx\n", Emek99Activity.metinAl());
    }

    @Test public void raporlarTasinirKapanmaSebebiBirKezYazilir() throws Exception {
        File d = ayarlar();
        yaz(new File(d, "cokme_son.txt"), "eski oturum\n");
        yaz(new File(d, "bozkurt_son.txt"), "bozkurt kaydi\n");
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // Reason 4 is Android's REASON_CRASH. Its sebep line is appended to the old session
        // report, which is renamed with the .gonderildi suffix like the bozkurt report, and a
        // toast names the Downloads copy.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(4).setTimestamp(1000).setImportance(100).setDescription("crash").build());
        ac();
        File cokme = new File(d, "cokme_son.txt"), gonderildi = new File(d, "cokme_son.txt.gonderildi");
        assertFalse(cokme.exists());
        String rapor = oku(gonderildi);
        assertTrue(rapor, rapor.startsWith("eski oturum\n") && rapor.contains("sebep: JAVA COKMESI (4)"));
        assertTrue(new File(d, "bozkurt_son.txt.gonderildi").isFile());
        assertTrue(ShadowToast.getTextOfLatestToast(),
            ShadowToast.getTextOfLatestToast().contains("kaydedildi (İndirilenler/YEKTA2_bozkurt_"));
        // Ayni kapanis yeniden yazilmaz; olagan bir kapanis (kullanici istegi) hic yazilmaz.
        gonderildi.delete();
        // The renamed report is deleted first, so a second recording of the same exit (timestamp
        // 1000) would make it reappear.
        ac();
        assertFalse(gonderildi.exists());
        // Timestamp 2000 makes this a new exit. Only its reason, 10 (REASON_USER_REQUESTED), keeps
        // it out of the report.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(10).setTimestamp(2000).setImportance(100).build());
        ac();
        assertFalse(gonderildi.exists());
    }

    @Test public void denemeDosyasiBirJavaHatasiYazdirir() throws Exception {
        File deneme = new File(ayarlar(), "k120_java_dene.txt");
        // An empty file is enough. Its presence at startup makes the activity delete it and write
        // a Java exception report.
        yaz(deneme, "");
        ac();
        assertFalse(deneme.exists());
        File cokme = new File(ayarlar(), "cokme_son.txt");
        String rapor = "";
        // The report may not exist yet when ac() returns. The file is polled up to 100 times at
        // 100 ms, about ten seconds, until it names the test exception.
        for (int i = 0; i < 100 && !rapor.contains("denemesi"); i++) {
            Thread.sleep(100);
            if (cokme.exists()) rapor = oku(cokme);
        }
        assertTrue(rapor, rapor.startsWith("YEKTA2 mobil kapanma raporu\n")
            && rapor.contains("RuntimeException: Java hatasi denemesi"));
    }
}
