/*
 * Holds a fixed table of interface strings keyed by their Turkish text, each mapped to ten
 * translations, and picks one language for the whole process. The static block fills the table
 * when the class loads. kur then reads the language code from a settings file and sets two shared
 * statics: the code and its column index. t, f and yerel read those statics, so any of them called
 * before kur, or after kur fails, return Turkish text and a Turkish locale. var and tr let callers
 * check whether a key is in the table and whether no translation column is selected.
 */
package com.obratec.metin2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Java tarafindaki arayuz yazilarini cevirir. Dize anahtari Turkcedir; her
 * anahtar icin SIRA sirasinda 10 dildeki karsiligi tutulur.
 * Dil: Settings/locale.cfg satirinin 3. alani. Dosya yoksa, okunamazsa veya
 * dil listede yoksa Turkce kalir ve hicbir sey degismez.
 */
final class Emek99Dil {

    // Ceviri satirlarindaki dil sirasi; locale.cfg'deki dil koduyla eslesir.
    private static final String[] SIRA =
            {"en", "ro", "de", "pl", "cz", "es", "fr", "hu", "it", "pt"};

    /**
     * Maps each Turkish key to its ten translations, in SIRA order, so index i of a value is the
     * text for SIRA[i]. The key must match the caller's string exactly, including the single
     * ellipsis character and Turkish letters, or the lookup misses. A key added twice keeps only
     * the later row.
     */
    private static final HashMap<String, String[]> TABLE = new HashMap<>();
    /**
     * Selected language code, used only by yerel and the log line. It is "tr" whenever sSira is
     * negative, and otherwise always equals SIRA[sSira], because kur sets both together.
     */
    private static String sDil = "tr";
    /** SIRA dizisindeki indis; <0 = Turkce (hicbir sey yapma). */
    private static int sSira = -1;

    /**
     * Splits one translation row and stores it only if it has exactly one field per SIRA entry.
     * Rows that fail the check are logged and left out, so t later returns their Turkish key
     * unchanged.
     */
    private static void add(String tr, String satir) {
        // The pipe is escaped because split takes a regex, where a bare | means alternation. The
        // -1 limit keeps trailing empty fields, so a row ending in "|" still counts ten fields
        // rather than being silently shortened.
        String[] v = satir.split("\\|", -1);
        // Only an exact match is accepted, because t indexes v[sSira] directly. A 9-field row
        // stored anyway would throw ArrayIndexOutOfBoundsException for the last language (sSira
        // 9). An 11-field row would shift nothing but would hide a malformed entry.
        if (v.length == SIRA.length) {
            TABLE.put(tr, v);
        } else {
            Log.e("obratec", "DIL tablo hatasi: " + tr);
        }
    }

    // Her satir: Turkce anahtar, ardindan SIRA sirasinda '|' ile ayrilmis 10 ceviri.
    static {
        // These calls depend on SIRA and TABLE being declared above this block. Static
        // initializers run in textual order, so moving the block above those fields would make add
        // see nulls while the class loads.
        add("Güncellemeler kontrol ediliyor…", "Checking for updates…|Se verifică actualizările…|Suche nach Updates…|Sprawdzanie aktualizacji…|Hledání aktualizací…|Buscando actualizaciones…|Recherche de mises à jour…|Frissítések keresése…|Controllo aggiornamenti…|A procurar atualizações…");
        add("Oyun yükleniyor…", "Loading game…|Se încarcă jocul…|Spiel wird geladen…|Wczytywanie gry…|Načítání hry…|Cargando el juego…|Chargement du jeu…|Játék betöltése…|Caricamento del gioco…|A carregar o jogo…");
        add("Dosyalar kontrol ediliyor…", "Checking files…|Se verifică fișierele…|Dateien werden geprüft…|Sprawdzanie plików…|Kontrola souborů…|Comprobando archivos…|Vérification des fichiers…|Fájlok ellenőrzése…|Controllo dei file…|A verificar ficheiros…");
        add("Bağlantı sorunu", "Connection problem|Problemă de conexiune|Verbindungsproblem|Problem z połączeniem|Problém s připojením|Problema de conexión|Problème de connexion|Kapcsolódási hiba|Problema di connessione|Problema de ligação");
        // Long messages take two source lines, but each is still one key and one row of ten
        // '|'-separated fields. A literal '|' inside any translation would add a field and get the
        // row rejected.
        add("Güncelleme sunucusuna ulaşılamadı. İnternet bağlantını kontrol edip tekrar dene.",
            "Could not reach the update server. Check your internet connection and try again.|Serverul de actualizare nu a putut fi accesat. Verifică conexiunea la internet și încearcă din nou.|Der Update-Server ist nicht erreichbar. Prüfe deine Internetverbindung und versuche es erneut.|Nie można połączyć się z serwerem aktualizacji. Sprawdź połączenie z internetem i spróbuj ponownie.|Aktualizační server je nedostupný. Zkontroluj připojení k internetu a zkus to znovu.|No se pudo conectar con el servidor de actualizaciones. Comprueba tu conexión a internet e inténtalo de nuevo.|Impossible de joindre le serveur de mise à jour. Vérifie ta connexion Internet et réessaie.|A frissítési szerver nem érhető el. Ellenőrizd az internetkapcsolatot, és próbáld újra.|Impossibile raggiungere il server degli aggiornamenti. Controlla la connessione a internet e riprova.|Não foi possível contactar o servidor de atualizações. Verifica a ligação à internet e tenta novamente.");
        add("Telefondaki veri tam; yine de oyuna girebilirsin.",
            "The game data on your phone is complete; you can still enter the game.|Datele de pe telefon sunt complete; poți intra totuși în joc.|Die Spieldaten auf deinem Handy sind vollständig; du kannst trotzdem spielen.|Dane w telefonie są kompletne; mimo to możesz wejść do gry.|Data v telefonu jsou kompletní; přesto můžeš vstoupit do hry.|Los datos del teléfono están completos; aun así puedes entrar al juego.|Les données du téléphone sont complètes ; tu peux quand même jouer.|A telefonon lévő adatok teljesek; így is beléphetsz a játékba.|I dati sul telefono sono completi; puoi comunque entrare nel gioco.|Os dados no telemóvel estão completos; podes entrar no jogo na mesma.");
        add("Tekrar dene", "Try again|Încearcă din nou|Erneut versuchen|Spróbuj ponownie|Zkusit znovu|Reintentar|Réessayer|Újra|Riprova|Tentar novamente");
        add("Oyuna gir", "Enter game|Intră în joc|Spiel starten|Wejdź do gry|Vstoupit do hry|Entrar al juego|Jouer|Belépés|Entra nel gioco|Entrar no jogo");
        add("Çık", "Exit|Ieșire|Beenden|Wyjdź|Ukončit|Salir|Quitter|Kilépés|Esci|Sair");
        add("Güncelleme hatası", "Update error|Eroare de actualizare|Update-Fehler|Błąd aktualizacji|Chyba aktualizace|Error de actualización|Erreur de mise à jour|Frissítési hiba|Errore di aggiornamento|Erro de atualização");
        add("Sürüm bilgisi okunamadı. Biraz sonra tekrar dene.",
            "Could not read version information. Try again a little later.|Informațiile despre versiune nu au putut fi citite. Încearcă din nou puțin mai târziu.|Versionsinformationen konnten nicht gelesen werden. Versuche es etwas später erneut.|Nie udało się odczytać informacji o wersji. Spróbuj ponownie za chwilę.|Informace o verzi nelze načíst. Zkus to znovu o něco později.|No se pudo leer la información de la versión. Inténtalo de nuevo más tarde.|Impossible de lire les informations de version. Réessaie un peu plus tard.|A verzióinformáció nem olvasható. Próbáld újra kicsit később.|Impossibile leggere le informazioni sulla versione. Riprova più tardi.|Não foi possível ler a informação da versão. Tenta novamente daqui a pouco.");
        add("Yeni sürüm gerekli", "New version required|Este necesară o versiune nouă|Neue Version erforderlich|Wymagana nowa wersja|Je vyžadována nová verze|Se necesita una nueva versión|Nouvelle version requise|Új verzió szükséges|Nuova versione richiesta|Nova versão necessária");
        add("Oynamak için YEKTA2'nin yeni sürümünü kurman gerekiyor.",
            "To play, you need to install the new version of YEKTA2.|Pentru a juca, trebuie să instalezi noua versiune YEKTA2.|Um zu spielen, musst du die neue Version von YEKTA2 installieren.|Aby grać, musisz zainstalować nową wersję YEKTA2.|Pro hraní musíš nainstalovat novou verzi YEKTA2.|Para jugar, debes instalar la nueva versión de YEKTA2.|Pour jouer, tu dois installer la nouvelle version de YEKTA2.|A játékhoz telepítened kell a YEKTA2 új verzióját.|Per giocare devi installare la nuova versione di YEKTA2.|Para jogar, tens de instalar a nova versão do YEKTA2.");
        add("Güncelle", "Update|Actualizează|Aktualisieren|Aktualizuj|Aktualizovat|Actualizar|Mettre à jour|Frissítés|Aggiorna|Atualizar");
        add("Yeni sürüm var", "New version available|Versiune nouă disponibilă|Neue Version verfügbar|Dostępna nowa wersja|Je k dispozici nová verze|Nueva versión disponible|Nouvelle version disponible|Új verzió érhető el|Nuova versione disponibile|Nova versão disponível");
        add("YEKTA2'nin yeni sürümü çıktı. Şimdi güncellemek ister misin?",
            "A new version of YEKTA2 is out. Do you want to update now?|A apărut o versiune nouă YEKTA2. Vrei să actualizezi acum?|Eine neue Version von YEKTA2 ist da. Möchtest du jetzt aktualisieren?|Dostępna jest nowa wersja YEKTA2. Chcesz zaktualizować teraz?|Vyšla nová verze YEKTA2. Chceš ji nyní aktualizovat?|Ya salió una nueva versión de YEKTA2. ¿Quieres actualizar ahora?|Une nouvelle version de YEKTA2 est sortie. Veux-tu la mettre à jour maintenant ?|Megjelent a YEKTA2 új verziója. Szeretnéd most frissíteni?|È uscita una nuova versione di YEKTA2. Vuoi aggiornare ora?|Saiu uma nova versão do YEKTA2. Queres atualizar agora?");
        add("Sonra", "Later|Mai târziu|Später|Później|Později|Más tarde|Plus tard|Később|Più tardi|Mais tarde");
        add("Yeni sürüm indiriliyor…", "Downloading new version…|Se descarcă versiunea nouă…|Neue Version wird heruntergeladen…|Pobieranie nowej wersji…|Stahování nové verze…|Descargando nueva versión…|Téléchargement de la nouvelle version…|Új verzió letöltése…|Download della nuova versione…|A transferir a nova versão…");
        add("Yeni sürüm kuruluyor…", "Installing new version…|Se instalează versiunea nouă…|Neue Version wird installiert…|Instalowanie nowej wersji…|Instalace nové verze…|Instalando nueva versión…|Installation de la nouvelle version…|Új verzió telepítése…|Installazione della nuova versione…|A instalar a nova versão…");
        add("Telefonda yer yok", "Not enough space on phone|Spațiu insuficient pe telefon|Nicht genug Speicher|Brak miejsca w telefonie|V telefonu není místo|No hay espacio en el teléfono|Espace insuffisant|Nincs elég hely a telefonon|Spazio insufficiente|Sem espaço no telemóvel");
        // The %1$s and %2$s markers must survive in every translation, because f passes the
        // translated text to String.format. Positional indexes let a language put the two sizes in
        // either order without changing the caller.
        add("İndirme için %1$s boş yer gerekiyor, telefonda %2$s var. Biraz yer açıp tekrar dene.",
            "The download needs %1$s of free space, your phone has %2$s. Free up some space and try again.|Descărcarea necesită %1$s spațiu liber, telefonul are %2$s. Eliberează spațiu și încearcă din nou.|Für den Download werden %1$s freier Speicher benötigt, dein Handy hat %2$s. Schaffe Platz und versuche es erneut.|Pobieranie wymaga %1$s wolnego miejsca, w telefonie jest %2$s. Zwolnij trochę miejsca i spróbuj ponownie.|Stahování potřebuje %1$s volného místa, telefon má %2$s. Uvolni místo a zkus to znovu.|La descarga necesita %1$s de espacio libre y tu teléfono tiene %2$s. Libera espacio e inténtalo de nuevo.|Le téléchargement nécessite %1$s d'espace libre, ton téléphone a %2$s. Libère de l'espace et réessaie.|A letöltéshez %1$s szabad hely kell, a telefonon %2$s van. Szabadíts fel helyet, és próbáld újra.|Il download richiede %1$s di spazio libero, il telefono ne ha %2$s. Libera spazio e riprova.|A transferência precisa de %1$s de espaço livre e o telemóvel tem %2$s. Liberta espaço e tenta novamente.");
        add("Mobil veri", "Mobile data|Date mobile|Mobile Daten|Dane mobilne|Mobilní data|Datos móviles|Données mobiles|Mobilinternet|Dati mobili|Dados móveis");
        // The same placeholder rule applies here. A translation that dropped %1$s would still
        // format, but the size would silently vanish from the message.
        add("%1$s indirilecek. Mobil veri kullanıyorsun; Wi-Fi önerilir.",
            "%1$s will be downloaded. You are using mobile data; Wi-Fi is recommended.|Se vor descărca %1$s. Folosești date mobile; se recomandă Wi-Fi.|%1$s werden heruntergeladen. Du nutzt mobile Daten; WLAN wird empfohlen.|Zostanie pobrane %1$s. Używasz danych mobilnych; zalecane Wi-Fi.|Stáhne se %1$s. Používáš mobilní data; doporučujeme Wi-Fi.|Se descargarán %1$s. Estás usando datos móviles; se recomienda Wi-Fi.|%1$s vont être téléchargés. Tu utilises les données mobiles ; le Wi-Fi est recommandé.|%1$s letöltése következik. Mobilinternetet használsz; Wi-Fi ajánlott.|Verranno scaricati %1$s. Stai usando i dati mobili; si consiglia il Wi-Fi.|Vão ser transferidos %1$s. Estás a usar dados móveis; recomenda-se Wi-Fi.");
        add("Devam", "Continue|Continuă|Weiter|Dalej|Pokračovat|Continuar|Continuer|Tovább|Continua|Continuar");
        add("Oyun verileri indiriliyor…", "Downloading game data…|Se descarcă datele jocului…|Spieldaten werden heruntergeladen…|Pobieranie danych gry…|Stahování herních dat…|Descargando datos del juego…|Téléchargement des données du jeu…|Játékadatok letöltése…|Download dei dati di gioco…|A transferir os dados do jogo…");
        // This short key is a single word, so it is presumably joined with other text by the
        // caller. Its translations must stay free of placeholders.
        add("kalan", "remaining|rămas|verbleibend|pozostało|zbývá|restante|restant|hátra|rimanente|restante");
        // This message keeps %1$s in all ten columns, so it can be filled through f like the other
        // templates.
        add("YEKTA2: önceki oturumun hata raporu kaydedildi (%1$s)",
            "YEKTA2: the previous session's error report was saved (%1$s)|YEKTA2: raportul de eroare al sesiunii anterioare a fost salvat (%1$s)|YEKTA2: Fehlerbericht der letzten Sitzung gespeichert (%1$s)|YEKTA2: zapisano raport błędu poprzedniej sesji (%1$s)|YEKTA2: chybové hlášení předchozí relace bylo uloženo (%1$s)|YEKTA2: se guardó el informe de errores de la sesión anterior (%1$s)|YEKTA2 : rapport d'erreur de la session précédente enregistré (%1$s)|YEKTA2: az előző munkamenet hibajelentése mentve (%1$s)|YEKTA2: rapporto errori della sessione precedente salvato (%1$s)|YEKTA2: o relatório de erros da sessão anterior foi guardado (%1$s)");

        // The remaining rows are short standalone sentences. They follow the same rule of exactly
        // ten fields and no stray '|' in any translation.
        add("Üç krallık, tek efsane: YEKTA2.",
            "Three kingdoms, one legend: YEKTA2.|Trei regate, o singură legendă: YEKTA2.|Drei Königreiche, eine Legende: YEKTA2.|Trzy królestwa, jedna legenda: YEKTA2.|Tři království, jedna legenda: YEKTA2.|Tres reinos, una leyenda: YEKTA2.|Trois royaumes, une légende : YEKTA2.|Három királyság, egy legenda: YEKTA2.|Tre regni, una leggenda: YEKTA2.|Três reinos, uma lenda: YEKTA2.");
        add("Efsaneler burada yazılır, sıradaki sensin.",
            "Legends are written here, you're next.|Legendele se scriu aici, tu urmezi.|Hier werden Legenden geschrieben – du bist der Nächste.|Tu powstają legendy – teraz twoja kolej.|Tady se píší legendy, jsi na řadě.|Aquí se escriben las leyendas; tú eres el siguiente.|Ici s'écrivent les légendes, tu es le prochain.|Itt születnek a legendák, te következel.|Qui si scrivono le leggende, il prossimo sei tu.|Aqui escrevem-se lendas, és o próximo.");
        add("Her seviye bir hikâye, her zafer senin.",
            "Every level a story, every victory yours.|Fiecare nivel o poveste, fiecare victorie a ta.|Jedes Level eine Geschichte, jeder Sieg gehört dir.|Każdy poziom to historia, każde zwycięstwo twoje.|Každá úroveň je příběh, každé vítězství tvoje.|Cada nivel, una historia; cada victoria, tuya.|Chaque niveau une histoire, chaque victoire la tienne.|Minden szint egy történet, minden győzelem a tiéd.|Ogni livello una storia, ogni vittoria tua.|Cada nível uma história, cada vitória tua.");
        add("YEKTA2 artık cebinde; savaş nerede olursan olsun seninle.",
            "YEKTA2 is now in your pocket; the battle goes wherever you go.|YEKTA2 e acum în buzunarul tău; lupta te urmează oriunde.|YEKTA2 jetzt in deiner Tasche – der Kampf ist überall mit dir.|YEKTA2 w twojej kieszeni – walka jest z tobą wszędzie.|YEKTA2 je teď v tvé kapse – boj je s tebou všude.|YEKTA2 ya está en tu bolsillo; la batalla te acompaña a todas partes.|YEKTA2 est dans ta poche ; la bataille te suit partout.|A YEKTA2 most már a zsebedben; a csata mindenhová veled tart.|YEKTA2 ora è in tasca; la battaglia è con te ovunque.|O YEKTA2 está agora no teu bolso; a batalha vai contigo para todo o lado.");
        add("YEKTA2 mobilde keyfine göre oyna; evde, yolda, her yerde.",
            "Play YEKTA2 mobile your way: at home, on the road, anywhere.|Joacă YEKTA2 pe mobil cum vrei: acasă, pe drum, oriunde.|Spiele YEKTA2 mobil, wie du willst: zu Hause, unterwegs, überall.|Graj w YEKTA2 mobile po swojemu: w domu, w drodze, wszędzie.|Hraj YEKTA2 mobil po svém: doma, na cestě, kdekoli.|Juega a YEKTA2 móvil a tu manera: en casa, de viaje, en cualquier lugar.|Joue à YEKTA2 mobile comme tu veux : chez toi, en route, partout.|Játszd a YEKTA2 mobilt kedvedre: otthon, úton, bárhol.|Gioca a YEKTA2 mobile come vuoi: a casa, in viaggio, ovunque.|Joga YEKTA2 mobile à tua maneira: em casa, na estrada, em qualquer lugar.");
        add("Bilgisayarda bıraktığın yerden telefonda devam et, karakterin aynı.",
            "Continue on your phone where you left off on PC; same character.|Continuă pe telefon de unde ai rămas pe PC; același personaj.|Mach auf dem Handy weiter, wo du am PC aufgehört hast – derselbe Charakter.|Kontynuuj na telefonie tam, gdzie skończyłeś na PC – ta sama postać.|Pokračuj na telefonu tam, kde jsi skončil na PC – stejná postava.|Continúa en el móvil donde lo dejaste en el PC; el mismo personaje.|Reprends sur ton téléphone là où tu t'es arrêté sur PC ; même personnage.|Folytasd a telefonon ott, ahol a PC-n abbahagytad; ugyanaz a karakter.|Continua sul telefono da dove hai lasciato sul PC; stesso personaggio.|Continua no telemóvel onde paraste no PC; a mesma personagem.");
        add("Krallığın bir dokunuş uzağında.",
            "Your kingdom is just one tap away.|Regatul tău e la o atingere distanță.|Dein Königreich ist nur einen Tipp entfernt.|Twoje królestwo jest na wyciągnięcie palca.|Tvé království je jen jedno klepnutí daleko.|Tu reino está a un toque de distancia.|Ton royaume est à portée de doigt.|A királyságod egy érintésnyire van.|Il tuo regno è a un tocco di distanza.|O teu reino está a um toque de distância.");
        add("Emeğin boşa gitmez; kazandığın her şey senin.",
            "Your effort is never wasted; everything you earn is yours.|Efortul tău nu e în zadar; tot ce câștigi e al tău.|Deine Mühe ist nie umsonst – alles, was du verdienst, gehört dir.|Twój wysiłek nie idzie na marne – wszystko, co zdobędziesz, jest twoje.|Tvá snaha nevyjde naprázdno – vše, co získáš, je tvoje.|Tu esfuerzo nunca se pierde; todo lo que ganas es tuyo.|Tes efforts ne sont jamais vains ; tout ce que tu gagnes est à toi.|A munkád nem vész kárba; minden, amit megszerzel, a tiéd.|Il tuo impegno non va sprecato; tutto ciò che guadagni è tuo.|O teu esforço nunca é em vão; tudo o que ganhas é teu.");
        add("Adil oyun için Bozkurt koruması her an nöbette.",
            "Bozkurt protection is always on guard for fair play.|Protecția Bozkurt veghează mereu pentru un joc corect.|Der Bozkurt-Schutz wacht jederzeit für faires Spiel.|Ochrona Bozkurt zawsze czuwa nad uczciwą grą.|Ochrana Bozkurt neustále hlídá férovou hru.|La protección Bozkurt vigila siempre por el juego limpio.|La protection Bozkurt veille en permanence au fair-play.|A Bozkurt védelem mindig őrködik a tisztességes játékért.|La protezione Bozkurt veglia sempre sul gioco leale.|A proteção Bozkurt está sempre de guarda pelo jogo justo.");
        add("Krallık Savaşı'nda sancağını en yükseğe dik.",
            "Raise your banner highest in the Kingdom War.|Ridică-ți steagul cel mai sus în Războiul Regatelor.|Hisse deine Flagge im Königreichskrieg am höchsten.|Wznieś swój sztandar najwyżej w Wojnie Królestw.|Vztyč svůj prapor nejvýš ve Válce království.|Alza tu estandarte en lo más alto en la Guerra de Reinos.|Plante ta bannière au plus haut dans la Guerre des Royaumes.|Tűzd a zászlód a legmagasabbra a Királyságok Háborújában.|Innalza il tuo stendardo più in alto nella Guerra dei Regni.|Ergue o teu estandarte mais alto na Guerra dos Reinos.");
        add("Ronark'ta loncanla birlikte tarih yaz.",
            "Make history with your guild at Ronark.|Scrie istorie cu breasla ta la Ronark.|Schreibe mit deiner Gilde in Ronark Geschichte.|Pisz historię ze swoją gildią w Ronark.|Piš historii se svým cechem v Ronarku.|Haz historia con tu gremio en Ronark.|Écris l'histoire avec ta guilde à Ronark.|Írj történelmet a céheddel Ronarkban.|Fai la storia con la tua gilda a Ronark.|Faz história com a tua guilda em Ronark.");
        add("PvP Turnuvası'nda adını herkes duysun.",
            "Let everyone hear your name in the PvP Tournament.|Fă-ți numele cunoscut în Turneul PvP.|Lass im PvP-Turnier alle deinen Namen hören.|Niech wszyscy usłyszą twoje imię w Turnieju PvP.|Ať všichni slyší tvé jméno v PvP turnaji.|Que todos oigan tu nombre en el Torneo PvP.|Fais entendre ton nom au Tournoi PvP.|Mindenki hallja a neved a PvP-tornán.|Fai sentire il tuo nome nel Torneo PvP.|Que todos ouçam o teu nome no Torneio PvP.");
    }

    /**
     * Dili kurar: Settings/locale.cfg'nin ilk 64 baytini okur, bosluklara gore
     * boler ve 3. alani dil kodu olarak SIRA ile eslestirir. Dosya yoksa,
     * bos ya da eksikse Turkce kalir.
     */
    static void kur(Context ctx) {
        // Both statics are reset before anything can fail. A second call that finds no file, or a
        // bad file, therefore returns the process to Turkish instead of keeping the previous
        // language.
        sDil = "tr";
        sSira = -1;
        try {
            File d = new File(new File(ctx.getFilesDir(), "Settings"), "locale.cfg");
            // A missing file returns here before the final Log.i, so no "DIL (Java)" line is
            // written on this path.
            if (!d.exists()) {
                return;
            }
            FileInputStream in = new FileInputStream(d);
            byte[] buf = new byte[64];
            // A single read of at most 64 bytes is taken. Settings past that point, or bytes the
            // stream does not deliver in this one call, are ignored.
            int n = in.read(buf);
            in.close();
            // n is -1 for an empty file, and 0 can only come back for a zero-length buffer, so
            // both cases leave the language Turkish.
            if (n <= 0) {
                return;
            }
            // ISO-8859-1 maps every byte to exactly one char, so decoding cannot fail or change
            // the length. trim drops leading blanks before splitting on runs of whitespace. For
            // the content "a  b\tde\n" this gives ["a","b","de"], so p[2] is "de".
            String[] p = new String(buf, 0, n, "ISO-8859-1").trim().split("\\s+");
            // Fewer than three fields means there is no language field. This also returns before
            // the final log line.
            if (p.length < 3) {
                return;
            }
            // Compares the third field with each SIRA code, case-sensitively. "de" sets sSira to
            // 2. "DE", "tr" or any code not in SIRA matches nothing, and Turkish stays selected.
            // Entries in SIRA are distinct, so at most one iteration assigns.
            for (int i = 0; i < SIRA.length; i++) {
                if (SIRA[i].equals(p[2])) {
                    sDil = SIRA[i];
                    sSira = i;
                }
            }
        } catch (Throwable e) {
            // Any failure while opening, reading or decoding lands here. The reset at the top
            // still holds, so the language stays Turkish.
            Log.e("obratec", "DIL locale.cfg okunamadi: " + e);
        }
        // Reached after a completed scan or after a caught failure, but not after the three early
        // returns above.
        Log.i("obratec", "DIL (Java): " + sDil);
    }

    /**
     * True when no translation column is selected. This holds before kur runs, after it fails, or
     * when the file names Turkish or an unknown code.
     */
    static boolean tr() {
        return sSira < 0;
    }

    /** Verilen dizenin cevirisi var mi? */
    static boolean var(String tr) {
        // Checks only whether the key has a stored row, independent of the selected language. It
        // is true even while Turkish is active, and false for null or for a row rejected by add.
        return tr != null && TABLE.containsKey(tr);
    }

    /** Turkce dizeyi secili dile cevirir (yoksa kendisi). */
    static String t(String tr) {
        // Turkish needs no lookup, since the key is already the Turkish text. Null is passed
        // through unchanged.
        if (tr == null || sSira < 0) {
            return tr;
        }
        // For example, with sSira 2, "Sonra" gives v[2], "Später". An unknown key returns itself,
        // so untranslated text still shows in Turkish rather than disappearing.
        String[] v = TABLE.get(tr);
        return v != null ? v[sSira] : tr;
    }

    /**
     * Translates first and then formats, so the placeholders come from the selected language's
     * template. Locale.ROOT keeps number and case conversions identical in every language. If the
     * key is missing, the Turkish template is formatted instead.
     */
    static String f(String tr, Object... args) {
        return String.format(Locale.ROOT, t(tr), args);
    }

    /** Secili dilin Locale'i. */
    static Locale yerel() {
        // Turkish gets both language and country ("tr", "TR"). Every other selection gets a
        // language-only Locale, for example sSira 1 gives "ro" with no country.
        if (sSira < 0) {
            return new Locale("tr", "TR");
        }
        // Java codes: cz -> cs (Czech)
        String kod = "cz".equals(sDil) ? "cs" : sDil;
        return new Locale(kod);
    }
}
