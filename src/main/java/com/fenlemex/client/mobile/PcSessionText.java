/*
 * Supplies the fixed user-facing session and background-connection texts in thirteen languages.
 * LANGUAGES and VALUES are parallel tables: the row of VALUES at position j holds the texts for
 * the code at LANGUAGES[j], and every row lists the same nine keys in the same order. get(key)
 * reads the current language from PcGameLocale and hands it to get(language, key), which maps a
 * few standard codes to the table's own codes, finds the row and indexes it by key. Any language
 * the table doesn't know, including null, resolves to the English row.
 */
package com.fenlemex.client.mobile;

/**
 * Localized session texts, indexed by language and key.
 *
 * <p>Unknown languages fall back to English.
 */
final class PcSessionText {
    /**
     * Codes are compared with String.equals, so they are case-sensitive and must match exactly;
     * "cz", "gr" and "ae" are reached from "cs", "el" and "ar" by the aliasing in get(String,
     * int), not by the lookup loop. The position of a code here must equal the position of its row
     * in VALUES.
     */
    private static final String[] LANGUAGES =
            {"tr", "en", "de", "fr", "es", "it", "pt", "pl", "cz",
                    "hu", "ro", "gr", "ae"};

    /**
     * Each row holds nine texts, where key 0 is connection active, 1 is checking, 2 is lost, 3 and
     * 4 are the iOS background title and message, 5 and 6 are the battery-restriction title and
     * message, and 7 and 8 are the open-settings and not-now buttons. A new key has to be appended
     * to every row, because the bounds check reads only row 0; a shorter row would throw
     * ArrayIndexOutOfBoundsException for that language.
     */
    private static final String[][] VALUES = {
            {   // tr
                    "Oyun bağlantısı açık.",
                    "Bağlantı kontrol ediliyor.",
                    "Oyun bağlantısı kesildi.",
                    "Fenlemex arka planda",
                    "iOS oyunu askıya alabilir. Otomatik av ve oyun bildirimlerinin devam etmesi için oyunu açık tut.",
                    "Arka planda oyun bağlantısı",
                    "Pil kısıtlamaları arka planda oyunu durdurabilir. Uygulama ayarlarında Pil bölümünden kısıtlamayı kaldırabilirsin. Bu isteğe bağlıdır; cihazına göre arka planda çalışma yine sınırlanabilir.",
                    "Ayarları aç",
                    "Şimdi değil",
            },
            {   // en
                    "Game connection active.",
                    "Checking connection.",
                    "Game connection lost.",
                    "Fenlemex in the background",
                    "iOS may suspend the game. Keep it open for auto-hunting and game notifications to continue.",
                    "Background game connection",
                    "Battery restrictions may stop the game in the background. You can remove restrictions in the Battery section of app settings. This is optional; your device may still limit background activity.",
                    "Open settings",
                    "Not now",
            },
            {   // de
                    "Spielverbindung aktiv.",
                    "Verbindung wird geprüft.",
                    "Spielverbindung getrennt.",
                    "Fenlemex im Hintergrund",
                    "iOS kann das Spiel anhalten. Lass es geöffnet, damit die automatische Jagd und Spielbenachrichtigungen weiterlaufen.",
                    "Spielverbindung im Hintergrund",
                    "Akkubeschränkungen können das Spiel im Hintergrund anhalten. Du kannst sie im Akkubereich der App-Einstellungen aufheben. Dies ist freiwillig; dein Gerät kann Hintergrundaktivitäten weiterhin einschränken.",
                    "Einstellungen öffnen",
                    "Nicht jetzt",
            },
            {   // fr
                    "Connexion au jeu active.",
                    "Vérification de la connexion.",
                    "Connexion au jeu perdue.",
                    "Fenlemex en arrière-plan",
                    "iOS peut suspendre le jeu. Gardez-le ouvert pour continuer la chasse automatique et les notifications du jeu.",
                    "Connexion au jeu en arrière-plan",
                    "Les restrictions de batterie peuvent arrêter le jeu en arrière-plan. Vous pouvez les retirer dans la section Batterie des paramètres de l'application. C'est facultatif ; votre appareil peut toujours limiter l'activité en arrière-plan.",
                    "Ouvrir les paramètres",
                    "Pas maintenant",
            },
            {   // es
                    "Conexión al juego activa.",
                    "Comprobando la conexión.",
                    "Conexión al juego perdida.",
                    "Fenlemex en segundo plano",
                    "iOS puede suspender el juego. Mantenlo abierto para que continúen la caza automática y las notificaciones.",
                    "Conexión al juego en segundo plano",
                    "Las restricciones de batería pueden detener el juego en segundo plano. Puedes quitarlas en la sección Batería de los ajustes de la aplicación. Es opcional; tu dispositivo aún puede limitar la actividad en segundo plano.",
                    "Abrir ajustes",
                    "Ahora no",
            },
            {   // it
                    "Connessione al gioco attiva.",
                    "Verifica della connessione.",
                    "Connessione al gioco persa.",
                    "Fenlemex in background",
                    "iOS potrebbe sospendere il gioco. Tienilo aperto per continuare la caccia automatica e le notifiche di gioco.",
                    "Connessione al gioco in background",
                    "Le restrizioni della batteria possono fermare il gioco in background. Puoi rimuoverle nella sezione Batteria delle impostazioni dell'app. È facoltativo; il dispositivo potrebbe comunque limitare l'attività in background.",
                    "Apri impostazioni",
                    "Non ora",
            },
            {   // pt
                    "Ligação ao jogo ativa.",
                    "A verificar a ligação.",
                    "Ligação ao jogo perdida.",
                    "Fenlemex em segundo plano",
                    "O iOS pode suspender o jogo. Mantém-no aberto para continuar a caça automática e as notificações do jogo.",
                    "Ligação ao jogo em segundo plano",
                    "As restrições de bateria podem parar o jogo em segundo plano. Podes removê-las na secção Bateria das definições da aplicação. É opcional; o dispositivo pode continuar a limitar a atividade em segundo plano.",
                    "Abrir definições",
                    "Agora não",
            },
            {   // pl
                    "Połączenie z grą aktywne.",
                    "Sprawdzanie połączenia.",
                    "Utracono połączenie z grą.",
                    "Fenlemex w tle",
                    "iOS może wstrzymać grę. Pozostaw ją otwartą, aby automatyczne polowanie i powiadomienia z gry nadal działały.",
                    "Połączenie z grą w tle",
                    "Ograniczenia baterii mogą zatrzymać grę w tle. Możesz je wyłączyć w sekcji Bateria w ustawieniach aplikacji. To opcjonalne; urządzenie nadal może ograniczać działanie w tle.",
                    "Otwórz ustawienia",
                    "Nie teraz",
            },
            {   // cz
                    "Připojení ke hře je aktivní.",
                    "Kontrola připojení.",
                    "Připojení ke hře bylo ztraceno.",
                    "Fenlemex na pozadí",
                    "iOS může hru pozastavit. Nech ji otevřenou, aby automatický lov a herní oznámení pokračovaly.",
                    "Připojení ke hře na pozadí",
                    "Omezení baterie mohou zastavit hru na pozadí. Můžeš je vypnout v části Baterie v nastavení aplikace. Je to volitelné; zařízení může činnost na pozadí nadále omezovat.",
                    "Otevřít nastavení",
                    "Teď ne",
            },
            {   // hu
                    "A játékkapcsolat aktív.",
                    "Kapcsolat ellenőrzése.",
                    "A játékkapcsolat megszakadt.",
                    "Fenlemex a háttérben",
                    "Az iOS felfüggesztheti a játékot. Tartsd nyitva, hogy az automatikus vadászat és a játékértesítések folytatódjanak.",
                    "Játékkapcsolat a háttérben",
                    "Az akkumulátorkorlátozások leállíthatják a játékot a háttérben. Az alkalmazás beállításainak Akkumulátor részében kikapcsolhatod őket. Ez választható; az eszköz továbbra is korlátozhatja a háttérműködést.",
                    "Beállítások megnyitása",
                    "Most nem",
            },
            {   // ro
                    "Conexiune la joc activă.",
                    "Se verifică conexiunea.",
                    "Conexiunea la joc s-a pierdut.",
                    "Fenlemex în fundal",
                    "iOS poate suspenda jocul. Ține-l deschis pentru a continua vânătoarea automată și notificările jocului.",
                    "Conexiune la joc în fundal",
                    "Restricțiile bateriei pot opri jocul în fundal. Le poți elimina din secțiunea Baterie a setărilor aplicației. Este opțional; dispozitivul poate limita în continuare activitatea în fundal.",
                    "Deschide setările",
                    "Nu acum",
            },
            {   // gr
                    "Η σύνδεση παιχνιδιού είναι ενεργή.",
                    "Έλεγχος σύνδεσης.",
                    "Η σύνδεση παιχνιδιού χάθηκε.",
                    "Το Fenlemex στο παρασκήνιο",
                    "Το iOS μπορεί να αναστείλει το παιχνίδι. Κράτησέ το ανοιχτό για να συνεχιστούν το αυτόματο κυνήγι και οι ειδοποιήσεις.",
                    "Σύνδεση παιχνιδιού στο παρασκήνιο",
                    "Οι περιορισμοί μπαταρίας μπορεί να σταματήσουν το παιχνίδι στο παρασκήνιο. Μπορείς να τους καταργήσεις στην ενότητα Μπαταρία των ρυθμίσεων εφαρμογής. Είναι προαιρετικό· η συσκευή μπορεί να συνεχίσει να περιορίζει τη λειτουργία στο παρασκήνιο.",
                    "Άνοιγμα ρυθμίσεων",
                    "Όχι τώρα",
            },
            {   // ae
                    "اتصال اللعبة نشط.",
                    "جارٍ التحقق من الاتصال.",
                    "انقطع اتصال اللعبة.",
                    "Fenlemex في الخلفية",
                    "قد يعلّق iOS اللعبة. أبقها مفتوحة لاستمرار الصيد التلقائي وإشعارات اللعبة.",
                    "اتصال اللعبة في الخلفية",
                    "قد تؤدي قيود البطارية إلى إيقاف اللعبة في الخلفية. يمكنك إزالتها من قسم البطارية في إعدادات التطبيق. هذا اختياري؛ وقد يستمر جهازك في تقييد النشاط في الخلفية.",
                    "فتح الإعدادات",
                    "ليس الآن",
            },
    };

    /**
     * Convenience form that uses whatever language PcGameLocale reports at call time, so the same
     * key can give different text after the game language changes.
     */
    static String get(int key) {
        return get(PcGameLocale.language(), key);
    }

    /**
     * Resolves a key to text in three steps: reject out-of-range keys, normalise the language
     * code, then scan for its row. For example, get("el", 2) aliases to "gr", finds index 11 and
     * returns that row's connection-lost text, while get("ja", 0) finds no match and returns the
     * English "Game connection active.".
     */
    static String get(String language, int key) {
        // Keys outside 0..8 give an empty string rather than an exception, so a caller passing a
        // bad key shows blank text.
        if (key < 0 || key >= VALUES[0].length) return "";
        // Index 1 is the English row, which is the fallback whenever the scan below finds no
        // match.
        int i = 1;
        // Aliases translate standard ISO codes to the table's codes; a null language passes
        // through unchanged, since equals on a literal returns false for null.
        if ("cs".equals(language)) language = "cz";
        else if ("el".equals(language)) language = "gr";
        else if ("ar".equals(language)) language = "ae";
        // Linear scan over all entries; because the codes are distinct, at most one position
        // matches, and a null language matches none.
        for (int j = 0; j < LANGUAGES.length; j++) {
            if (LANGUAGES[j].equals(language)) i = j;
        }
        // Both indexes are already in range here: i is either 1 or a valid row, and key was
        // checked against the row length.
        return VALUES[i][key];
    }

    /**
     * Private constructor keeps this a static-only lookup holder.
     */
    private PcSessionText() {
    }
}
