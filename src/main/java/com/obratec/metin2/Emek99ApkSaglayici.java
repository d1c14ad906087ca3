/*
 * Hands an update APK that was downloaded into the app cache to the package installer. openFile
 * maps the last segment of a content URI to a file under cacheDir/apk and opens it read-only, and
 * getType gives the APK MIME type for any URI. Queries return no cursor, and the write calls
 * change nothing.
 */
package com.obratec.metin2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Önbelleğe indirilen güncelleme APK'sını kurulum ekranına verir:
 * content://<paket>.apk/<dosya adı> → önbellek/apk/<dosya adı>, yalnız okunur.
 */
public class Emek99ApkSaglayici extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mod) throws FileNotFoundException {
        File apk = new File(new File(getContext().getCacheDir(), "apk"), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] alanlar, String secim, String[] secimDeger, String sira) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues degerler) { return null; }

    @Override public int delete(Uri uri, String secim, String[] secimDeger) { return 0; }

    @Override public int update(Uri uri, ContentValues degerler, String secim, String[] secimDeger) { return 0; }
}
