/*
 * Checks how Emek99Dil.kur picks the language from Settings/locale.cfg, with the third field
 * naming it. A missing file, a line with too few fields, an unknown code or an upper-case code all
 * leave Turkish.
 */
package com.obratec.metin2;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Emek99DilTest {

    /** Settings/locale.cfg'yi yazar (null ise siler) ve dili kurar. */
    static void dil(String satir) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File cfg = new File(new File(c.getFilesDir(), "Settings"), "locale.cfg");
        cfg.getParentFile().mkdirs();
        if (satir == null) cfg.delete();
        else Files.write(cfg.toPath(), satir.getBytes("UTF-8"));
        Emek99Dil.kur(c);
    }

    @Test public void dosyaYokEksikYaBilinmeyenKodTurkceBirakir() throws Exception {
        for (String satir : new String[] { null, "0 en", "0 1 xx", "0 1 EN" }) {
            // English is set first in every round, so a language left over from the previous round
            // would fail the check.
            dil("0 1 en");
            dil(satir);
            assertTrue(String.valueOf(satir), Emek99Dil.tr());
            assertEquals("Çık", Emek99Dil.t("Çık"));
        }
        assertEquals(new Locale("tr", "TR"), Emek99Dil.yerel());
    }

    @Test public void bilinenDilCevirirSatirsizAnahtarTurkceKalir() throws Exception {
        // The code cz gives a locale whose language is cs.
        dil("0 1 cz\n");
        assertEquals("Ukončit", Emek99Dil.t("Çık"));
        assertEquals("cs", Emek99Dil.yerel().getLanguage());
        assertEquals("Tabloda olmayan yazı", Emek99Dil.t("Tabloda olmayan yazı"));
        // Leading spaces before the fields still select English.
        dil("  3 7 en");
        assertEquals("The download needs 300 MB of free space, your phone has 12 MB. Free up some space and try again.",
            Emek99Dil.f("İndirme için %1$s boş yer gerekiyor, telefonda %2$s var. Biraz yer açıp tekrar dene.",
                "300 MB", "12 MB"));
    }
}
