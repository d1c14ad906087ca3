/*
 * VEKIL: oyunun guncelleme sunucusunun yerine gecer. Gercegi duz bir dosya sunucusudur
 * (surum.json, onun adini verdigi dosya listesi, dosya/<sha256> dosyalari ve APK); bu vekil ayni
 * isi Jetty'nin ResourceHandler'i ile bir klasorden yapar: GET'e 200, "Range: bytes=N-" istegine
 * 206 ile cevap verir. Yalniz 127.0.0.1'de, bos bir portta dinler.
 */
package com.obratec.metin2.vekil;

import java.io.File;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class GuncellemeSunucusu {
    private final Server sunucu = new Server();
    private final ServerConnector baglanti = new ServerConnector(sunucu);

    /** aralikli false ise Range istekleri yok sayilir ve hep tum dosya (200) doner. */
    public GuncellemeSunucusu(File klasor, boolean aralikli) throws Exception {
        baglanti.setHost("127.0.0.1");
        baglanti.setPort(0);
        sunucu.addConnector(baglanti);
        // Onbellek yok: her istek dosyayi diskteki o anki haliyle okur (gercek sunucu gibi).
        ResourceHandler dosyalar = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized havuz) {
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), havuz);
            }
        };
        dosyalar.setBaseResource(ResourceFactory.of(dosyalar).newResource(klasor.getAbsoluteFile().toPath()));
        dosyalar.setDirAllowed(false);
        dosyalar.setAcceptRanges(aralikli);
        sunucu.setHandler(dosyalar);
        sunucu.start();
    }

    /** Guncelleme tabani, ornegin "http://127.0.0.1:40123/". */
    public String adres() {
        return "http://127.0.0.1:" + baglanti.getLocalPort() + "/";
    }

    public void durdur() throws Exception {
        sunucu.stop();
    }
}
