/*
 * Hosts the native game and adds a Java layer around it for startup UI, text input and crash
 * reporting. On create it keeps the screen on, hides the system bars and moves the previous
 * session's reports out of private storage. It then attaches a 1x1 invisible view that takes
 * keyboard input and opens a full-screen splash dialog. Keystrokes and IME text are appended to
 * one static queue, which metinAl returns and clears in a single locked step. The public splash
 * methods can be called from any thread and post their work to the UI thread, and acilisKapat
 * tears the splash down and nulls its views so any later calls do nothing.
 */
package com.obratec.metin2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Oyunun NativeActivity'si: acilis ekrani, klavye girisi ve kapanma raporlari. */
public class Emek99Activity extends NativeActivity {

    // ---- Son bilinen pencere boyutu (karar gorunumunun yerlesiminden izlenir). ----
    static volatile int sPencW = 0;
    /**
     * Width and height are written by the decor view's layout listener on the UI thread, and
     * volatile lets a reader on another thread see the latest pair.
     */
    static volatile int sPencH = 0;

    // ---- UI -> oyun metin kuyrugu. ----

    private static final StringBuilder sKuyruk = new StringBuilder();
    /**
     * Uptime of the last Enter that was accepted; enter() compares against it to drop repeats.
     */
    private static long sSonEnter = 0;

    /**
     * Created in onCreate and used by klavye to show or hide the soft keyboard; it stays null
     * until onCreate has run.
     */
    private YaziGorunumu mYazi;

    // ---- ACILIS EKRANI: tam ekran Dialog; arkaplan, ust yazi, ilerleme cubugu, donen yazi. ----
    private Dialog mAcilis;
    private ProgressBar mAcilisDonme;
    private TextView mAcilisYazi;      // ust satir (acilisYazi)
    private TextView mAcilisDonen;     // alt satir, periyodik degisen yazi
    // Acilis ilerleme cubugu: solda ve sagda birer metin, ortada yuzde.
    // acilisIlerleme(binde, sol, sag) ile guncellenir; binde<0 ise gizlenir.
    private TextView mAcilisSol, mAcilisSag, mAcilisYuzde;
    /**
     * Its maximum is set to 1000 so the per-mille value passed to acilisIlerleme can be used as
     * the progress directly.
     */
    private ProgressBar mAcilisCubuk;
    /**
     * This row holds the left text, the bar and the right text, and it is the only part that
     * acilisIlerleme shows or hides.
     */
    private View mAcilisCubukSatir;
    private ObjectAnimator mAcilisNefes;  // ust satirin nabiz animasyonu
    // Periyodik yazi listesi; acilisYazilari ile degistirilebilir.
    private String[] mYazilar = VARSAYILAN_YAZILAR;
    /**
     * Running counter that is taken modulo the list length on each use, so it keeps working after
     * the list is replaced with a shorter one.
     */
    private int mYaziSira = 0;
    /**
     * Bound to the main looper, so mYaziDegis runs on the UI thread whatever thread posted it, and
     * acilisKapat can cancel it with removeCallbacks.
     */
    private final android.os.Handler mAcilisSaat = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Every 5 seconds it fades the lower line out over 300 ms, swaps the text and fades it back in
     * over 300 ms, then reschedules itself; it stops once mAcilisDonen is null or the list is
     * empty.
     */
    private final Runnable mYaziDegis = new Runnable() {
        @Override public void run() {
            if (mAcilisDonen == null || mYazilar.length == 0) return;
            // Sozlukte cevirisi olmayan ozel yazilar, Turkce disi dillerde varsayilan yazilara duser
            final String ham = mYazilar[mYaziSira % mYazilar.length];
            final String goster = Emek99Dil.t(Emek99Dil.tr() || Emek99Dil.var(ham)
                ? ham : VARSAYILAN_YAZILAR[mYaziSira % VARSAYILAN_YAZILAR.length]);
            mYaziSira++;
            // The end action checks for null again because acilisKapat may clear the field while
            // the 300 ms fade-out is still running.
            mAcilisDonen.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                @Override public void run() {
                    if (mAcilisDonen == null) return;
                    mAcilisDonen.setText(goster);
                    mAcilisDonen.animate().alpha(1f).setDuration(300);
                }
            });
            // This posts the next tick; without the removeCallbacks in acilisKapat the loop would
            // keep running after the splash closes.
            mAcilisSaat.postDelayed(this, 5000);
        }
    };

    /** Metni kuyruga yaz; silme ("\b") ve Enter ("\n") ayni kuyruktan gider. */
    static void ekle(String metin) {
        // Appends come from the IME callbacks on the UI thread while metinAl may be called from
        // another thread, so both lock the same builder.
        synchronized (sKuyruk) { sKuyruk.append(metin); }
    }
    // Enter ciftlemesi caresi: IME ayni Enter'i sendKeyEvent ve performEditorAction
    // yollarindan birden fazla kez gonderebilir.
    // Cozum: 300 ms icindeki tekrar Enter'lari yut.
    static void enter() {
        // uptimeMillis is monotonic, so wall-clock changes cannot break the window. Example: an
        // Enter at 1000 is accepted, one at 1200 is dropped without moving the timestamp, and one
        // at 1350 is accepted.
        long simdi = SystemClock.uptimeMillis();
        if (simdi - sSonEnter < 300) return;
        sSonEnter = simdi;
        ekle("\n");
    }

    /** Bekleyen metni al ve kuyrugu bosalt; yoksa null. */
    public static String metinAl() {
        // Reading and clearing inside one lock means nothing appended between toString and
        // setLength can be lost.
        synchronized (sKuyruk) {
            if (sKuyruk.length() == 0) return null;
            String s = sKuyruk.toString();
            sKuyruk.setLength(0);
            return s;
        }
    }

    /** Oyunu yeniden baslatir (ornegin dil degisince). */
    public boolean yenidenBaslat() {
        try {
            // Yeniden baslatici yeni gorevde acilir; bu surecin pid'ini alir.
            Intent niyet = new Intent(this, Emek99Yeniden.class);
            niyet.putExtra("pid", android.os.Process.myPid());
            niyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(niyet);
            return true;
        } catch (Throwable t) {
            Log.e("obratec", "DIL yenidenBaslat: " + t);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle kayitliDurum) {
        super.onCreate(kayitliDurum);
        Emek99Dil.kur(this); // tum metinler (acilis dahil) bundan sonra cevrilir
        // Ekran uyumasin.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Diger uygulamalarin yuzen pencerelerini oyunun ustunde gizle (SDK 31+).
        try {
            // setHideOverlayWindows exists only from API 31, and the catch lets startup continue
            // if the call is refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                getWindow().setHideOverlayWindows(true);
        } catch (Throwable t) {
            Log.e("obratec", "EKRAN yuzen pencere gizleme: " + t);
        }

        // Onceki oturumun kapanma/cokme raporlarini kalici yere tasi.
        raporlariTasi();

        // Pencere boyunu izle.
        try {
            // r-l and b-t give the size in pixels on every layout pass, including the first.
            // Example: l=0 and r=1080 store a width of 1080.
            getWindow().getDecorView().addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(View v,
                            int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                        sPencW = r - l;
                        sPencH = b - t;
                    }
                });
        } catch (Throwable t) {
            Log.e("obratec", "EKRAN pencere boyu izlenemedi: " + t);
        }
        // Tam ekran: sistem cubuklari gizli kalsin.
        tamEkran();
        try {
            // Both FULLSCREEN and HIDE_NAVIGATION must be set. If only one bit is reported, for
            // example FULLSCREEN alone, the masked value differs and tamEkran runs again after 1.5
            // s.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override public void onSystemUiVisibilityChange(int gorunurluk) {
                        // Cubuklar geri gelirse bir sure sonra yeniden gizle
                        int gizli = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if ((gorunurluk & gizli) != gizli) {
                            getWindow().getDecorView().postDelayed(new Runnable() {
                                @Override public void run() { tamEkran(); }
                            }, 1500);
                        }
                    }
                });
        } catch (Throwable t) { }

        // It must exist before addContentView and before klavye is called, since klavye focuses it
        // and gives its window token to the input manager.
        mYazi = new YaziGorunumu(this);
        // Klavye girisini alan gorunmez 1x1 gorunum.
        addContentView(mYazi, new ViewGroup.LayoutParams(1, 1));

        // Oyun hazir olana kadar acilis ekrani.
        acilisGoster();
    }

    // --- acilis ekrani kurucular --------------------------------------

    /** Golgeli serif yazi. */
    private TextView acilisYaziYap(float boyut, int renk, int stil) {
        // Shadow radius and offset scale with density. Example: at density 3 the radius is 9 px
        // and the downward offset is 4.5 px, in black with alpha 0xE6.
        float yogun = getResources().getDisplayMetrics().density;
        TextView y = new TextView(this);
        y.setTextSize(TypedValue.COMPLEX_UNIT_DIP, boyut);
        y.setTextColor(renk);
        y.setTypeface(Typeface.create(Typeface.SERIF, stil));
        y.setShadowLayer(3f * yogun, 0f, 1.5f * yogun, 0xE6000000);
        return y;
    }

    /** Metne cok duraklı dikey altin renk gecisi; yerlesim her degisince ilk satira gore yeniden kurulur. */
    private void altinBoya(final TextView y) {
        // The shader is built in a layout listener because getLayout() stays null until the view
        // is measured. Example: baseline 50 and ascent -20 give a start of 34.4, so the gradient
        // runs from 34.4 to 50 and is clamped outside that band.
        y.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                    int ol, int ot, int orr, int ob) {
                android.text.Layout lay = y.getLayout();
                if (lay == null) return;
                float bitis = lay.getLineBaseline(0);
                float bas = bitis + y.getPaint().getFontMetrics().ascent * 0.78f;
                y.getPaint().setShader(new LinearGradient(0, bas, 0, bitis,
                    new int[] { 0xFFFFF5D6, 0xFFF4CF82, 0xFFD39A48, 0xFF9A6428 },
                    new float[] { 0f, 0.4f, 0.72f, 1f }, Shader.TileMode.CLAMP));
                y.invalidate();
            }});
    }

    /** Cevrilmis metni etkin dilin kurallariyla buyuk harfe cevirir (Turkcede i->İ). */
    private static String trBuyuk(String s) {
        // Null turns into an empty string without a translation lookup; otherwise the translated
        // text is upper-cased with the active language's Locale.
        return s == null ? "" : Emek99Dil.t(s).toUpperCase(Emek99Dil.yerel());
    }

    /** Koyu ray + altin doluluk ilerleme cizimi. */
    private Drawable altinCubuk(float yogun) {
        // The dark track gets a stroke of at least 1 px so the border stays visible on low-density
        // screens.
        GradientDrawable ray = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xE6080402, 0xE61E120A });
        ray.setCornerRadius(9f * yogun);
        ray.setStroke(Math.max(1, (int) (1.5f * yogun)), 0xFFB8894A);
        GradientDrawable doluluk = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFFFFF0B8, 0xFFF2BE58, 0xFFC98428, 0xFF8E5418 });
        doluluk.setCornerRadius(8f * yogun);
        // The fill is inset by at least 1 px on every side so it sits inside the track's border.
        // The ClipDrawable reveals it from the start edge in proportion to the bar's level.
        int inset = Math.max(1, (int) (2f * yogun));
        ClipDrawable kirpik = new ClipDrawable(new InsetDrawable(doluluk,
            inset, inset, inset, inset), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable katman = new LayerDrawable(new Drawable[] { ray, kirpik });
        // ProgressBar looks up the layers by these ids and clips only the one tagged as progress,
        // so swapping the ids would clip the track instead.
        katman.setId(0, android.R.id.background);
        katman.setId(1, android.R.id.progress);
        return katman;
    }

    private void acilisGoster() {
        // Any failure while building the splash is logged and the game goes on without it; the
        // control methods null-check the fields they rely on.
        try {
            float dp = getResources().getDisplayMetrics().density;
            FrameLayout kok = new FrameLayout(this);
            kok.setBackgroundColor(0xFF000000);
            // 1) ARKAPLAN - tam ekran, oran korunarak kirpilir
            ImageView arka = new ImageView(this);
            arka.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The asset stream is closed in finally even if decoding throws; if decodeStream
            // returns null the image view just stays empty.
            InputStream jpg = getAssets().open("acilis.jpg");
            try { arka.setImageBitmap(BitmapFactory.decodeStream(jpg)); }
            finally { jpg.close(); }
            kok.addView(arka, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            // 2) Alt kisma kararan gradyan - yazilar okunur kalsin
            View perde = new View(this);
            // A 150 dp band fades from transparent to dark at the bottom, where the texts sit.
            perde.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x00000000, 0xB0000000 }));
            kok.addView(perde, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (150 * dp), Gravity.BOTTOM));
            // 3) Icerik alta dayansin
            LinearLayout icerik = new LinearLayout(this);
            icerik.setOrientation(LinearLayout.VERTICAL);
            icerik.setGravity(Gravity.CENTER_HORIZONTAL);
            // 4) Ust yazi - altin boyali
            LinearLayout baslikSatir = new LinearLayout(this);
            baslikSatir.setOrientation(LinearLayout.HORIZONTAL);
            baslikSatir.setGravity(Gravity.CENTER);
            mAcilisYazi = acilisYaziYap(20f, 0xFFF4CF82, Typeface.BOLD);
            mAcilisYazi.setLetterSpacing(0.06f);
            // trBuyuk is applied here too, so the first title follows the same
            // translate-then-uppercase rule as acilisYazi.
            mAcilisYazi.setText(trBuyuk("Oyun y\u00fckleniyor\u2026"));
            altinBoya(mAcilisYazi);
            baslikSatir.addView(mAcilisYazi, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            // Nabiz: ust yazi hafifce soluyor-beliyor
            mAcilisNefes = ObjectAnimator.ofFloat(mAcilisYazi, "alpha", 1f, 0.55f);
            mAcilisNefes.setDuration(1100);
            mAcilisNefes.setRepeatCount(ValueAnimator.INFINITE);
            mAcilisNefes.setRepeatMode(ValueAnimator.REVERSE);
            mAcilisNefes.start();
            icerik.addView(baslikSatir, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            // 4b) ILERLEME CUBUGU - acilisIlerleme ile gorunur olur.
            LinearLayout cubukSatir = new LinearLayout(this);
            cubukSatir.setOrientation(LinearLayout.HORIZONTAL);
            cubukSatir.setGravity(Gravity.CENTER_VERTICAL);
            int yan = (int) (24 * dp);
            cubukSatir.setPadding(yan, 0, yan, 0);
            mAcilisSol = acilisYaziYap(12.5f, 0xFFE8D6B0, Typeface.NORMAL);
            mAcilisSol.setGravity(Gravity.END);
            mAcilisSol.setSingleLine(true);
            LinearLayout.LayoutParams solLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            solLp.rightMargin = (int) (12 * dp);
            cubukSatir.addView(mAcilisSol, solLp);
            FrameLayout cubukZarf = new FrameLayout(this);
            mAcilisCubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            mAcilisCubuk.setMax(1000);
            mAcilisCubuk.setProgressDrawable(altinCubuk(dp));
            cubukZarf.addView(mAcilisCubuk, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (18 * dp), Gravity.CENTER_VERTICAL));
            mAcilisYuzde = acilisYaziYap(12f, 0xFFFFF8E8, Typeface.BOLD);
            mAcilisYuzde.setGravity(Gravity.CENTER);
            // The percent label lies over the bar in the same frame, with the same 18 dp height
            // and vertical centring, so its text is centred on the bar.
            cubukZarf.addView(mAcilisYuzde, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (18 * dp), Gravity.CENTER_VERTICAL));
            cubukSatir.addView(cubukZarf, new LinearLayout.LayoutParams(0, (int) (22 * dp), 1.7f));
            mAcilisSag = acilisYaziYap(12.5f, 0xFFE8D6B0, Typeface.NORMAL);
            mAcilisSag.setSingleLine(true);
            LinearLayout.LayoutParams sagLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            sagLp.leftMargin = (int) (12 * dp);
            cubukSatir.addView(mAcilisSag, sagLp);
            // INVISIBLE rather than GONE keeps the row's height reserved, so the texts below don't
            // shift when progress first appears.
            cubukSatir.setVisibility(View.INVISIBLE);
            mAcilisCubukSatir = cubukSatir;
            LinearLayout.LayoutParams cubukLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            cubukLp.topMargin = (int) (8 * dp);
            icerik.addView(cubukSatir, cubukLp);
            // 5) Alt yazi - birkac saniyede bir degisen italik satirlar
            mAcilisDonen = acilisYaziYap(15f, 0xFFE6D2A8, Typeface.ITALIC);
            mAcilisDonen.setGravity(Gravity.CENTER);
            mYaziSira = new Random().nextInt(mYazilar.length); // ilk yazi hep ayni olmasin
            mAcilisDonen.setText(Emek99Dil.t(mYazilar[mYaziSira % mYazilar.length]));
            mYaziSira++;
            LinearLayout.LayoutParams donenLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            donenLp.topMargin = (int) (8 * dp);
            icerik.addView(mAcilisDonen, donenLp);
            FrameLayout.LayoutParams icerikLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            icerikLp.bottomMargin = (int) (12 * dp);
            kok.addView(icerik, icerikLp);
            // 6) Tam ekran Dialog
            mAcilis = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mAcilis.setContentView(kok);
            // Not cancelable, so the back key cannot dismiss the splash before the game calls
            // acilisKapat.
            mAcilis.setCancelable(false);
            mAcilis.show();
            // Dialog penceresine de tam ekran bayraklari.
            try {
                // The dialog has its own window, so the activity's immersive flags don't cover it
                // and must be set again here.
                if (mAcilis.getWindow() != null)
                    mAcilis.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } catch (Throwable r) { }
            // The first change of the lower line comes 5 s after the splash opens.
            mAcilisSaat.postDelayed(mYaziDegis, 5000);
        } catch (Throwable t) {
            // Acilis gosterilemese bile oyun devam eder
            Log.e("obratec", "ACILIS ekrani gosterilemedi: " + t);
        }
    }

    /** TAM EKRAN: sistem cubuklarini gizler; kaydirinca gecici gorunurler. */
    private void tamEkran() {
        try {
            // Legacy visibility flags are set on every API level, and the insets controller call
            // below adds the API 30+ route.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Throwable t) {
            Log.e("obratec", "EKRAN tam ekran: " + t);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController denetci = getWindow().getInsetsController();
                if (denetci != null) {
                    // With swipe-transient behaviour a swipe shows the bars briefly over the game,
                    // and they hide again by themselves.
                    denetci.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    denetci.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } catch (Throwable t) {
                Log.e("obratec", "EKRAN tam ekran (30+): " + t);
            }
        }
    }

    /** Pencere odagi geri gelince tam ekrani yeniden uygula. */
    @Override public void onWindowFocusChanged(boolean odakta) {
        super.onWindowFocusChanged(odakta);
        // Focus comes back after dialogs, the keyboard or another app, any of which may have shown
        // the bars, so they are hidden again.
        if (odakta) tamEkran();
    }

    /**
     * Fallback rotating lines, used at start and whenever a custom line has no translation outside
     * Turkish; they are indexed modulo the array length.
     */
    private static final String[] VARSAYILAN_YAZILAR = {
        "\u00dc\u00e7 krall\u0131k, tek efsane: YEKTA2.",
        "Efsaneler burada yaz\u0131l\u0131r, s\u0131radaki sensin.",
        "Her seviye bir hik\u00e2ye, her zafer senin.",
        "YEKTA2 art\u0131k cebinde; sava\u015f nerede olursan olsun seninle.",
        "YEKTA2 mobilde keyfine g\u00f6re oyna; evde, yolda, her yerde.",
        "Bilgisayarda b\u0131rakt\u0131\u011f\u0131n yerden telefonda devam et, karakterin ayn\u0131.",
        "Krall\u0131\u011f\u0131n bir dokunu\u015f uza\u011f\u0131nda.",
        "Eme\u011fin bo\u015fa gitmez; kazand\u0131\u011f\u0131n her \u015fey senin.",
        "Adil oyun i\u00e7in Bozkurt korumas\u0131 her an n\u00f6bette.",
        "Krall\u0131k Sava\u015f\u0131'nda sanca\u011f\u0131n\u0131 en y\u00fckse\u011fe dik.",
        "Ronark'ta loncanla birlikte tarih yaz.",
        "PvP Turnuvas\u0131'nda ad\u0131n\u0131 herkes duysun.",
    };

    /** Klavye girisini alip metin kuyruguna aktaran gorunmez gorunum. */
    static class YaziGorunumu extends View {
        /**
         * It must be focusable in touch mode, or requestFocus in klavye fails and the IME never
         * binds to it.
         */
        YaziGorunumu(Context baglam) {
            super(baglam);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        /**
         * Composing text the IME has not committed yet; it is kept out of the queue until it is
         * committed, finished or flushed by an editor action.
         */
        private String mBilesim = "";
        /**
         * Returning true makes the input manager treat this view as a text editor so a keyboard
         * can attach.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }

        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            // Oneri ve otomatik duzeltme kapali duz metin.
            info.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_CLASS_TEXT;
            // No extract UI and no fullscreen keyboard in landscape, so no separate edit box
            // covers the game; the Done action sends Enter through performEditorAction.
            info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE;
            // With a non-full editor there is no Editable buffer behind it, so all text only
            // reaches the game through the queue.
            return new BaseInputConnection(this, false) {
                // Committed text replaces the composing text, so the composing text is dropped
                // rather than sent. Example: composing "he" then committing "hello" queues "hello"
                // once.
                @Override public boolean commitText(CharSequence metin, int imlec) {
                    mBilesim = "";
                    if (metin != null && metin.length() > 0) {
                        ekle(metin.toString());
                    }
                    return true;
                }
                // Each call replaces the whole composing string and nothing is queued yet.
                @Override public boolean setComposingText(CharSequence metin, int imlec) {
                    // Bilesen metin ancak bitince kuyruga gider.
                    mBilesim = metin == null ? "" : metin.toString();
                    return true;
                }
                @Override public boolean finishComposingText() {
                    if (mBilesim.length() > 0) ekle(mBilesim);
                    mBilesim = "";
                    return true;
                }
                // Deletions eat the composing text first and only then go to the queue as
                // backspaces; the count after the cursor is ignored. Example: composing "ab" with
                // oncesi 3 leaves "a", then "", then queues one "\b".
                @Override public boolean deleteSurroundingText(int oncesi, int sonrasi) {
                    // Once bilesen metinden sil; o bossa kuyruga silme karakteri yaz.
                    for (int i = 0; i < oncesi; i++) {
                        if (mBilesim.length() > 0) mBilesim = mBilesim.substring(0, mBilesim.length() - 1);
                        else ekle("\b");
                    }
                    return true;
                }
                @Override public boolean sendKeyEvent(KeyEvent olay) {
                    // Only key-down is handled, so one press is not counted twice with its key-up.
                    if (olay.getAction() != KeyEvent.ACTION_DOWN) return true;
                    int kod = olay.getKeyCode();
                    if (kod == KeyEvent.KEYCODE_DEL) ekle("\b");
                    else if (kod == KeyEvent.KEYCODE_ENTER || kod == KeyEvent.KEYCODE_NUMPAD_ENTER) enter();
                    else {
                        // getUnicodeChar returns 0 for keys with no character, such as arrows, and
                        // those are ignored.
                        int uc = olay.getUnicodeChar();
                        if (uc > 0) ekle(String.valueOf((char) uc));
                    }
                    return true;
                }
                @Override public boolean performEditorAction(int eylem) {
                    // Bekleyen bilesen metni once gonder, sonra Enter.
                    if (mBilesim.length() > 0) { ekle(mBilesim); mBilesim = ""; }
                    enter();
                    return true;
                }
            };
        }
    }

    // --- Cokme/donma raporlari ---

    private static final String PREF = "k120";
    /**
     * Header written between the copied report and the appended log lines in the moved crash
     * report.
     */
    private static final String EK_RAPOR = "\n--- Android kaydi (yalniz YEKTA2, son satirlar) ---\n";

    /** Metni cokme_son.txt'ye ekler; dosya bos ise once baslik yazar. */
    private static void raporaEkle(File klasor, String metin) {
        try {
            File hedef = new File(klasor, "cokme_son.txt");
            // The header is written only when the file is missing or empty; later entries are
            // appended below it.
            boolean basliksiz = !(hedef.isFile() && hedef.length() != 0);
            FileOutputStream cikis = new FileOutputStream(hedef, true);
            if (basliksiz) cikis.write("YEKTA2 mobil kapanma raporu\n".getBytes("UTF-8"));
            cikis.write(metin.getBytes("UTF-8"));
            cikis.close();
        } catch (Throwable t) {
            Log.e("obratec", "RAPOR yazilamadi: " + t);
        }
    }

    /** Kapanma sebebini yazar, onceki oturumun raporlarini tasir ve Java hata yakalayicisini kurar. */
    private void raporlariTasi() {
        // Order matters: the exit reason is first appended to cokme_son.txt so it is copied out in
        // the same run, and the handler is installed after the moves, so a crash in this session
        // starts a fresh file.
        File klasor = new File(getFilesDir(), "Settings");
        klasor.mkdirs();
        cikisSebebiYaz(klasor);
        raporTasi(new File(klasor, "cokme_son.txt"), "YEKTA2_cokme_");
        raporTasi(new File(klasor, "bozkurt_son.txt"), "YEKTA2_bozkurt_");
        javaYakalayiciKur(klasor);
        // Deneme dosyasi varsa birkac saniye sonra kasitli bir Java hatasi firlatilir.
        File deneme = new File(klasor, "k120_java_dene.txt");
        // The trigger file is deleted first, so the thrown exception fires once. It reaches the
        // default handler installed just above and is written to the report.
        if (deneme.exists()) {
            deneme.delete();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) { }
                    throw new RuntimeException("Java hatasi denemesi");
                }
            }).start();
        }
    }

    /** Yakalanmamis Java hatalarini rapora yazar, sonra onceki yakalayiciya iletir. */
    private static void javaYakalayiciKur(final File klasor) {
        // The previous handler is kept and called afterwards, so the platform's normal crash
        // handling still ends the process.
        final Thread.UncaughtExceptionHandler eski = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread parcacik, Throwable hata) {
                try {
                    StringWriter yazici = new StringWriter();
                    hata.printStackTrace(new PrintWriter(yazici));
                    // Each entry records the thread name, the current time, the device model and
                    // Android version, and the full stack trace.
                    raporaEkle(klasor, "\n--- Java hatasi (is parcacigi " + parcacik.getName() + ", " + new Date()
                        + ") ---\ncihaz: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
                        + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" + yazici);
                } catch (Throwable t) { }
                // This call runs even when writing the report failed, because that failure is
                // swallowed above.
                if (eski != null) eski.uncaughtException(parcacik, hata);
            }
        });
    }

    /** ApplicationExitInfo sebep kodunun okunur adi. */
    private static String sebepAdi(int sebep) {
        // Codes with no case here get the fallback label; the raw number is printed next to it in
        // the report anyway.
        switch (sebep) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "kendisi kapandi";
            case ApplicationExitInfo.REASON_SIGNALED: return "sinyalle sonlandirildi";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "BELLEK YETMEDI (sistem kapatti)";
            case ApplicationExitInfo.REASON_CRASH: return "JAVA COKMESI";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "YEREL COKME";
            case ApplicationExitInfo.REASON_ANR: return "DONMA (ANR, uygulama yanit vermiyor)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "acilis hatasi";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "asiri kaynak kullanimi";
            case ApplicationExitInfo.REASON_OTHER: return "diger (sistem)";
            default: return "bilinmiyor";
        }
    }

    /** Android 11+ : son kapanisin sebebini (bir kez) rapora ekler. */
    private void cikisSebebiYaz(File klasor) {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means this app, pid 0 means any process and a limit of 1 returns only
            // the newest exit record.
            List<ApplicationExitInfo> liste = am.getHistoricalProcessExitReasons(null, 0, 1);
            if (liste == null || liste.isEmpty()) return;
            ApplicationExitInfo bilgi = liste.get(0);
            SharedPreferences ayar = getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Ayni kapanis yalniz bir kez islenir
            if (bilgi.getTimestamp() <= ayar.getLong("cikis_ts", 0)) return;
            // The timestamp is saved before the report is built, so even if a later step throws,
            // the same exit is not handled again. Example: stored 1000 and a record at 1000 is
            // skipped.
            ayar.edit().putLong("cikis_ts", bilgi.getTimestamp()).apply();
            int sebep = bilgi.getReason();
            // Java cokmesi, yerel cokme, donma, acilis hatasi
            boolean ciddi = sebep == ApplicationExitInfo.REASON_CRASH || sebep == ApplicationExitInfo.REASON_CRASH_NATIVE
                || sebep == ApplicationExitInfo.REASON_ANR || sebep == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
            // Olagan kapanislar: kendisi, izin degisimi, kullanici istegi/durdurmasi, bagimlilik ve sonrakiler
            boolean olagan = sebep == ApplicationExitInfo.REASON_EXIT_SELF || sebep == ApplicationExitInfo.REASON_PERMISSION_CHANGE
                || sebep == ApplicationExitInfo.REASON_USER_REQUESTED || sebep == ApplicationExitInfo.REASON_USER_STOPPED
                || sebep == ApplicationExitInfo.REASON_DEPENDENCY_DIED || sebep >= ApplicationExitInfo.REASON_FREEZER;
            Log.i("obratec", "RAPOR son kapanis: sebep=" + sebep + " onem=" + bilgi.getImportance() + " "
                + bilgi.getDescription());
            // Ciddi olmayan kapanislar yalniz olagan degilse ve uygulama gorunurken raporlanir
            if (!ciddi && (olagan
                || bilgi.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) return;
            // Crashes, native crashes, ANRs and startup failures always reach this point. Other
            // reasons get here only if they are not ordinary and had importance 200 or lower.
            // Example: low memory at importance 100 is reported, but at 400 it is skipped.
            StringBuilder rapor = new StringBuilder();
            rapor.append("\n--- Android kapanma sebebi ---\n");
            rapor.append("sebep: ").append(sebepAdi(sebep)).append(" (").append(sebep).append(")\n");
            rapor.append("aciklama: ").append(bilgi.getDescription()).append('\n');
            rapor.append("durum kodu: ").append(bilgi.getStatus()).append('\n');
            rapor.append("onem (100 = on planda): ").append(bilgi.getImportance()).append('\n');
            rapor.append("bellek pss / rss (KB): ").append(bilgi.getPss()).append(" / ").append(bilgi.getRss())
                .append('\n');
            rapor.append("zaman: ").append(new Date(bilgi.getTimestamp())).append('\n');
            rapor.append("cihaz: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", Android ")
                .append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
            if (sebep == ApplicationExitInfo.REASON_ANR) {
                // Donmada sistemin is parcacigi dokumunu de ekle (en fazla 200 KB)
                InputStream iz = bilgi.getTraceInputStream();
                if (iz != null) {
                    // The buffer holds at most 204800 bytes (200 KB), and the loop fills it across
                    // short reads until it is full or the stream ends.
                    byte[] tampon = new byte[204800];
                    int dolu = 0;
                    while (dolu < 204800) {
                        int okunan = iz.read(tampon, dolu, 204800 - dolu);
                        if (okunan <= 0) break;
                        dolu += okunan;
                    }
                    iz.close();
                    // Only the bytes read are decoded, as UTF-8; a multi-byte character cut at the
                    // 200 KB limit may come out garbled.
                    rapor.append("--- donma dokumu ---\n").append(new String(tampon, 0, dolu, "UTF-8")).append('\n');
                }
            }
            raporaEkle(klasor, rapor.toString());
        } catch (Throwable t) {
            Log.e("obratec", "RAPOR kapanma sebebi okunamadi: " + t);
        }
    }

    /** Android kaydinin son satirlarini okur. */
    private static String logcatOku(int satir) {
        StringBuilder kayit = new StringBuilder();
        try {
            // "-d" dumps the buffer and exits instead of following it, "-t" keeps the last N lines
            // and "-v time" puts a timestamp on each line.
            Process surec = Runtime.getRuntime()
                .exec(new String[] { "logcat", "-d", "-v", "time", "-t", String.valueOf(satir) });
            BufferedReader okuyucu = new BufferedReader(new InputStreamReader(surec.getInputStream(), "UTF-8"));
            while (true) {
                String s = okuyucu.readLine();
                // The 400000-character cap is checked before each append, so the result can pass
                // it by at most one line.
                if (s == null || kayit.length() >= 400000) break;
                kayit.append(s).append('\n');
            }
            okuyucu.close();
            // destroy ends logcat if it is still running after reading stopped early at the cap.
            surec.destroy();
        } catch (Exception e) {
            kayit.append("(okunamadi: ").append(e).append(")\n");
        }
        return kayit.toString();
    }

    /** Rapor dosyasini Indirilenler'e (Android 10+) ya da uygulamanin dis klasorune kopyalar. */
    private void raporTasi(File kaynak, String onek) {
        try {
            // Missing or empty sources are skipped, so the same file is not copied on every start
            // once it has been renamed.
            if (!kaynak.isFile() || kaynak.length() == 0) return;
            // At most 524288 bytes (512 KB) are read, which also makes the int cast fit.
            int boy = (int) Math.min(kaynak.length(), 524288L);
            byte[] veri = new byte[boy];
            FileInputStream giris = new FileInputStream(kaynak);
            int dolu = 0;
            while (dolu < boy) {
                int okunan = giris.read(veri, dolu, boy - dolu);
                if (okunan <= 0) break;
                dolu += okunan;
            }
            giris.close();
            // Cokme raporuna son Android kaydi eklenir
            if ("YEKTA2_cokme_".equals(onek)) {
                byte[] ek = (EK_RAPOR + logcatOku(1500)).getBytes("UTF-8");
                byte[] birlesik = new byte[dolu + ek.length];
                System.arraycopy(veri, 0, birlesik, 0, dolu);
                System.arraycopy(ek, 0, birlesik, dolu, ek.length);
                dolu = birlesik.length;
                veri = birlesik;
            }
            // The name uses the source file's last-modified time in yyyyMMdd_HHmmss form;
            // Locale.US keeps the digits ASCII whatever the device language.
            String ad = onek + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(kaynak.lastModified()))
                + ".txt";
            String yer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues degerler = new ContentValues();
                // These are the plain string names of MediaStore's display name, MIME type and
                // relative path columns; the file goes into the public Downloads folder.
                degerler.put("_display_name", ad);
                degerler.put("mime_type", "text/plain");
                degerler.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, degerler);
                // If insert returns null, yer stays null and the source is kept so the copy is
                // tried again on the next start.
                if (uri != null) {
                    OutputStream cikis = getContentResolver().openOutputStream(uri);
                    cikis.write(veri, 0, dolu);
                    cikis.close();
                    yer = "\u0130ndirilenler/" + ad;
                }
            } else {
                // Before API 29 the copy goes into the app's own external files folder; if that is
                // not available, nothing is moved.
                File disKlasor = getExternalFilesDir(null);
                if (disKlasor != null) {
                    File hedef = new File(disKlasor, ad);
                    FileOutputStream cikis = new FileOutputStream(hedef);
                    cikis.write(veri, 0, dolu);
                    cikis.close();
                    yer = hedef.getAbsolutePath();
                }
            }
            if (yer != null) {
                // Tasinan rapor yeniden tasinmasin
                kaynak.renameTo(new File(kaynak.getParentFile(), kaynak.getName() + ".gonderildi"));
                Log.i("obratec", "RAPOR tasindi: " + yer);
                // The toast shows where the copy was saved, as either the Downloads-relative name
                // or an absolute path.
                Toast.makeText(this, Emek99Dil.f("YEKTA2: \u00f6nceki oturumun hata raporu kaydedildi (%1$s)", yer),
                    Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("obratec", "RAPOR tasinamadi: " + e);
        }
    }

    // --- Acilis ekrani denetimi (herhangi bir is parcacigindan cagrilabilir) ---

    public void acilisYazi(final String metin) {
        // Views must be touched on the UI thread, and the null check makes calls after acilisKapat
        // do nothing.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (mAcilisYazi != null) mAcilisYazi.setText(trBuyuk(metin));
            }
        });
    }

    /** binde: 0..1000 ilerleme; negatifse cubuk gizlenir. */
    public void acilisIlerleme(final int binde, final String sol, final String sag) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Once the splash has been closed this field is null, so late progress calls
                // return without touching views.
                if (mAcilisCubukSatir == null) return;
                if (binde < 0) {
                    mAcilisCubukSatir.setVisibility(View.INVISIBLE);
                    return;
                }
                mAcilisCubukSatir.setVisibility(View.VISIBLE);
                mAcilisCubuk.setProgress(binde);
                // Integer division drops the fraction. Example: binde 537 shows "%53" and the bar
                // fills 537 of 1000.
                mAcilisYuzde.setText("%" + binde / 10);
                mAcilisSol.setText(sol == null ? "" : sol);
                mAcilisSag.setText(sag != null ? sag : "");
            }
        });
    }

    public void acilisYazilari(final String[] liste) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // A null or empty list is ignored, and the new list takes effect at the next
                // 5-second tick; the counter keeps its value and is reduced modulo the new length.
                if (liste != null && liste.length > 0) mYazilar = liste;
            }
        });
    }

    public void acilisKapat() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The timer and animation stop first, then the dialog closes and the fields are
                // nulled, so any callback still queued sees null and returns. A second call finds
                // the fields already null.
                mAcilisSaat.removeCallbacks(mYaziDegis);
                if (mAcilisNefes != null) {
                    mAcilisNefes.cancel();
                    mAcilisNefes = null;
                }
                if (mAcilis != null) {
                    try {
                        // dismiss is wrapped because the dialog's window may already be gone, for
                        // example during onDestroy.
                        mAcilis.dismiss();
                    } catch (Throwable t) { }
                }
                mAcilis = null;
                mAcilisYazi = mAcilisSol = mAcilisSag = mAcilisYuzde = mAcilisDonen = null;
                mAcilisDonme = mAcilisCubuk = null;
                mAcilisCubukSatir = null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Oyun acilisKapat'i cagirmadan kapanirsa zamanlayici durur, acilis penceresi kapanir.
        acilisKapat();
        // acilisKapat only posts its work, so during destroy the teardown runs after this call on
        // the UI thread's queue.
        super.onDestroy();
    }

    public void guncellemeBaslat(String taban, String kok) {
        // Passes the activity and both strings straight to the updater; the state code is read
        // back from its static field in guncellemeDurum.
        Emek99Guncelleme.baslat(this, taban, kok);
    }

    public int guncellemeDurum() {
        return Emek99Guncelleme.sDurum;
    }

    /** Yazilim klavyesini acar ya da kapatir. */
    public void klavye(final boolean ac) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // restartInput makes the IME call onCreateInputConnection again, so it picks up
                // the no-suggestion settings; hiding uses the view's window token, which works
                // even when the view lacks focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null || mYazi == null) return;
                if (ac) {
                    mYazi.requestFocus();
                    imm.restartInput(mYazi);
                    imm.showSoftInput(mYazi, 0);
                } else {
                    imm.hideSoftInputFromWindow(mYazi.getWindowToken(), 0);
                }
            }
        });
    }
}
