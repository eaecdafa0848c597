/*
 * Supplies every piece of localized text for the scheduled-event calendar screen: one record of
 * fixed interface strings, a moonlight-chest description, and title/description pairs for three
 * Metin event variants, each table keyed by the client's short language codes. All text lookups
 * fall back to the "en" entry when a code has no entry, so an unknown code yields English text
 * rather than null. The one exception is metinDetails, which returns null when the event index is
 * outside 1 to 3. The same codes are turned into java.util.Locale objects by locale, which
 * rewrites the country-style codes into real language tags. All tables are static and built once
 * when the class is initialized, so no call depends on another having run first.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;
import java.util.Map;

/**
 * A holder that is never instantiated; every lookup goes through its static methods and the three
 * tables below.
 */
final class PcEventCalendarLocale {
    /**
     * Components are positional, so each table entry must pass its eight strings in exactly this
     * order or the wrong text appears in the wrong place. In every shown entry, weekdays holds
     * seven space-separated labels, Monday first, so splitting on spaces gives seven tokens. For
     * example, the "hu" entry splits into H, K, Sze, Cs, P, Szo and V. overviewHint and
     * overviewAction are the two halves of one sentence, such as "To see scheduled events,"
     * followed by "tap the Calendar button."
     */
    record Copy(
        String title,
        String loading,
        String unavailable,
        String empty,
        String weekdays,
        String overviewEmpty,
        String overviewHint,
        String overviewAction
    ) {}

    /**
     * Holds thirteen entries keyed by tr, en, de, fr, es, it, pt, pl, ro, cz, hu, gr and ae; the
     * keys are the client's codes, not ISO codes, so Czech is "cz", not "cs". Map.ofEntries makes
     * the map unmodifiable and throws during class initialization on a duplicate key or a null key
     * or value. The "en" entry must stay because every fallback in copy reads it; without it,
     * unknown codes would get null.
     */
    private static final Map<String, Copy> COPY = Map.ofEntries(
        Map.entry("tr", new Copy("Planlı Etkinlik Takvimi", "Yükleniyor…", "Takvim açılamadı. Yeniden deneyin.", "Bu gün etkinlik yok.", "Pzt Sal Çar Per Cum Cmt Paz", "Şu anda aktif etkinlik bulunmuyor.", "Planlı etkinlikleri görmek için", "Takvim düğmesine dokun.")),
        Map.entry("en", new Copy("Scheduled Event Calendar", "Loading…", "Calendar unavailable. Try again.", "No events on this day.", "Mon Tue Wed Thu Fri Sat Sun", "No events are active right now.", "To see scheduled events,", "tap the Calendar button.")),
        Map.entry("de", new Copy("Kalender geplanter Events", "Wird geladen…", "Kalender nicht verfügbar. Erneut versuchen.", "An diesem Tag finden keine Events statt.", "Mo Di Mi Do Fr Sa So", "Zurzeit sind keine Events aktiv.", "Um geplante Events zu sehen,", "tippe auf die Kalenderschaltfläche.")),
        Map.entry("fr", new Copy("Calendrier des événements programmés", "Chargement…", "Calendrier indisponible. Réessayez.", "Aucun événement ce jour-là.", "lun. mar. mer. jeu. ven. sam. dim.", "Aucun événement en cours.", "Pour voir les événements programmés,", "touchez le bouton Calendrier.")),
        Map.entry("es", new Copy("Calendario de eventos programados", "Cargando…", "Calendario no disponible. Inténtalo de nuevo.", "No hay eventos ese día.", "lun mar mié jue vie sáb dom", "No hay eventos activos.", "Para ver los eventos programados,", "toca el botón Calendario.")),
        Map.entry("it", new Copy("Calendario degli eventi programmati", "Caricamento…", "Calendario non disponibile. Riprova.", "Nessun evento in questo giorno.", "lun mar mer gio ven sab dom", "Al momento non ci sono eventi attivi.", "Per vedere gli eventi programmati,", "tocca il pulsante Calendario.")),
        Map.entry("pt", new Copy("Calendário de eventos programados", "A carregar…", "Calendário indisponível. Tenta novamente.", "Não há eventos neste dia.", "segunda terça quarta quinta sexta sábado domingo", "Não há eventos ativos neste momento.", "Para veres os eventos programados,", "toca no botão Calendário.")),
        Map.entry("pl", new Copy("Kalendarz zaplanowanych wydarzeń", "Wczytywanie…", "Kalendarz niedostępny. Spróbuj ponownie.", "Brak wydarzeń w tym dniu.", "pon. wt. śr. czw. pt. sob. niedz.", "Obecnie nie ma aktywnych wydarzeń.", "Aby zobaczyć zaplanowane wydarzenia,", "dotknij przycisku Kalendarz.")),
        Map.entry("ro", new Copy("Calendarul evenimentelor programate", "Se încarcă…", "Calendar indisponibil. Încearcă din nou.", "Nu sunt evenimente în această zi.", "lun. mar. mie. joi vin. sâm. dum.", "Momentan nu sunt evenimente active.", "Pentru a vedea evenimentele programate,", "atinge butonul Calendar.")),
        Map.entry("cz", new Copy("Kalendář plánovaných událostí", "Načítání…", "Kalendář není dostupný. Zkuste to znovu.", "V tento den nejsou žádné události.", "po út st čt pá so ne", "Právě neprobíhají žádné události.", "Plánované události zobrazíš", "klepnutím na tlačítko Kalendář.")),
        Map.entry("hu", new Copy("Tervezett események naptára", "Betöltés…", "A naptár nem érhető el. Próbáld újra.", "Ezen a napon nincs esemény.", "H K Sze Cs P Szo V", "Jelenleg nincs aktív esemény.", "A tervezett események megtekintéséhez", "koppints a Naptár gombra.")),
        Map.entry("gr", new Copy("Ημερολόγιο προγραμματισμένων εκδηλώσεων", "Φόρτωση…", "Το ημερολόγιο δεν είναι διαθέσιμο. Δοκιμάστε ξανά.", "Δεν υπάρχουν εκδηλώσεις αυτήν την ημέρα.", "Δευ Τρί Τετ Πέμ Παρ Σάβ Κυρ", "Δεν υπάρχουν ενεργές εκδηλώσεις.", "Για τις προγραμματισμένες εκδηλώσεις,", "αγγίξτε το κουμπί Ημερολόγιο.")),
        Map.entry("ae", new Copy("تقويم الفعاليات المجدولة", "جارٍ التحميل…", "التقويم غير متاح. حاول مجددًا.", "لا توجد فعاليات في هذا اليوم.", "الاثنين الثلاثاء الأربعاء الخميس الجمعة السبت الأحد", "لا توجد فعاليات نشطة الآن.", "لعرض الفعاليات المجدولة،", "المس زر التقويم.")));
    /**
     * Each value is pre-wrapped into four lines with embedded newline characters, and the text is
     * shown as given, with no wrapping applied here. The key set matches COPY, and the "en" entry
     * is again the fallback that moonDetails depends on.
     */
    private static final Map<String, String> MOON_DETAILS = Map.ofEntries(
        Map.entry("tr", "Etkinlik boyunca uygun canavarları\nyenerek Ayışığı sandığı düşürebilirsin.\nDüşme şansı canavarın rütbesine göre değişir.\nÖdül almak için sandığı envanterden aç."),
        Map.entry("en", "During the event, eligible monsters can\ndrop Moonlight Treasure Chests.\nThe drop chance depends on the monster’s rank.\nOpen a chest from your inventory for a reward."),
        Map.entry("de", "Während des Events können geeignete\nMonster Mondlicht-Schatztruhen fallen lassen.\nDie Chance hängt vom Rang des Monsters ab.\nÖffne die Truhe im Inventar für eine Belohnung."),
        Map.entry("fr", "Pendant l’événement, certains monstres\npeuvent lâcher des coffres de clair de lune.\nLa chance de butin dépend du rang du monstre.\nOuvrez un coffre dans l’inventaire pour un prix."),
        Map.entry("es", "Durante el evento, algunos monstruos\npueden soltar cofres de luz de luna.\nLa probabilidad depende del rango del monstruo.\nAbre un cofre en el inventario para recibir un premio."),
        Map.entry("it", "Durante l’evento, alcuni mostri possono\nlasciare cadere scrigni del chiaro di luna.\nLa probabilità dipende dal grado del mostro.\nApri uno scrigno nell’inventario per un premio."),
        Map.entry("pt", "Durante o evento, alguns monstros podem\ndeixar cair cofres de luar.\nA probabilidade depende do grau do monstro.\nAbre um cofre no inventário para receber um prémio."),
        Map.entry("pl", "W trakcie wydarzenia z niektórych potworów\nmogą wypadać Skrzynie Blasku Księżyca.\nSzansa zależy od rangi potwora.\nOtwórz skrzynię w ekwipunku, aby odebrać nagrodę."),
        Map.entry("ro", "În timpul evenimentului, anumiți monștri\npot lăsa cufere cu lumina lunii.\nȘansa depinde de rangul monstrului.\nDeschide cufărul din inventar pentru o recompensă."),
        Map.entry("cz", "Během události mohou některé příšery\nupustit truhlu s pokladem měsíčního svitu.\nŠance závisí na hodnosti příšery.\nOtevři truhlu v inventáři a získej odměnu."),
        Map.entry("hu", "Az esemény alatt egyes szörnyekből\nholdfény kincsesláda eshet.\nAz esély a szörny rangjától függ.\nA jutalomért nyisd ki a ládát a leltárban."),
        Map.entry("gr", "Κατά τη διάρκεια της εκδήλωσης, ορισμένα\nτέρατα μπορούν να ρίξουν σεντούκια Σεληνόφωτος.\nΗ πιθανότητα εξαρτάται από τη βαθμίδα του τέρατος.\nΆνοιξε το σεντούκι στην αποθήκη αντικειμένων για ανταμοιβή."),
        Map.entry("ae", "أثناء الفعالية، يمكن أن تسقط صناديق\nكنز ضوء القمر من بعض الوحوش.\nيعتمد احتمال السقوط على رتبة الوحش.\nافتح الصندوق من حقيبتك لتحصل على مكافأة."));
    /**
     * Each locale maps to exactly three rows of {title, description}, in a fixed order. Row 0 is
     * the rain event, row 1 is the super stone event, and row 2 is the combination of both;
     * metinDetails reaches them with indexes 1 to 3. Every locale needs all three rows in this
     * order, because a shorter array would make metinDetails throw ArrayIndexOutOfBoundsException
     * and a reordered one would pair the wrong text with an index. Map.ofEntries freezes only the
     * map; the inner arrays can still be written to.
     */
    private static final Map<String, String[][]> METIN_DETAILS = Map.ofEntries(
        Map.entry("tr", new String[][]{
            {"Metin Yağmuru", "Etkinlik haritalarında Metin sayısı artar. Kesilen Metinlerin yerine yenileri beklemeden gökten düşer. Etkinlik sonunda ek Metinler kaybolur ve normal düzen geri döner."},
            {"Süper Metin Taşı", "Normal Metin konumlarında, ayarlanan sayıda (2–6 arası) Metin aynı noktaya düşer. Etkinlik sonunda fazla Metinler kaybolur ve normal düzen geri döner."},
            {"Metin Yağmuru + Süper Metin Taşı", "Etkinlik haritalarında daha fazla Metin grubu oluşur; her noktada ayarlanan sayıda (2–6 arası) Metin birlikte bulunur. Kesilenlerin yerine yenileri beklemeden düşer. Etkinlik sonunda normal düzen geri döner."}
        }),
        Map.entry("en", new String[][]{
            {"Metin Rain", "More Metins appear on event maps. Destroyed Metins are replaced immediately by new stones falling from the sky. Extra Metins disappear and normal spawning resumes when the event ends."},
            {"Super Metin Stone", "At normal Metin locations, the configured number of stones (2–6) falls together onto the same spot. Extra stones disappear and normal spawning resumes when the event ends."},
            {"Metin Rain + Super Metin Stone", "More Metin groups appear on event maps, with the configured number of stones (2–6) at each spot. Destroyed stones are replaced immediately. Normal spawning resumes when the event ends."}
        }),
        Map.entry("de", new String[][]{
            {"Metinregen", "Auf den Eventkarten erscheinen mehr Metins. Zerstörte Metins werden sofort durch neue, vom Himmel fallende Steine ersetzt. Am Eventende verschwinden zusätzliche Metins und die normale Verteilung kehrt zurück."},
            {"Super-Metinstein", "An den normalen Metinpositionen fallen je nach Einstellung 2–6 Steine gemeinsam auf denselben Punkt. Am Eventende verschwinden zusätzliche Steine und die normale Verteilung kehrt zurück."},
            {"Metinregen + Super-Metinstein", "Auf den Eventkarten entstehen mehr Metingruppen mit je nach Einstellung 2–6 Steinen pro Position. Zerstörte Steine werden sofort ersetzt. Am Eventende kehrt die normale Verteilung zurück."}
        }),
        Map.entry("fr", new String[][]{
            {"Pluie de Metins", "Davantage de Metins apparaissent sur les cartes de l’événement. Les Metins détruits sont immédiatement remplacés par des pierres tombant du ciel. À la fin, les Metins supplémentaires disparaissent et les apparitions normales reprennent."},
            {"Super pierre Metin", "Aux emplacements habituels, le nombre de pierres configuré (2 à 6) tombe au même endroit. À la fin de l’événement, les pierres supplémentaires disparaissent et les apparitions normales reprennent."},
            {"Pluie de Metins + Super pierre Metin", "Davantage de groupes apparaissent sur les cartes de l’événement, avec 2 à 6 pierres par emplacement selon le réglage. Les pierres détruites sont remplacées immédiatement. Les apparitions normales reprennent à la fin."}
        }),
        Map.entry("es", new String[][]{
            {"Lluvia de Metines", "Aparecen más Metines en los mapas del evento. Los Metines destruidos se sustituyen al instante por piedras que caen del cielo. Al terminar, desaparecen los Metines adicionales y vuelve la aparición normal."},
            {"Superpiedra Metin", "En las ubicaciones habituales cae la cantidad configurada de piedras (de 2 a 6) en el mismo punto. Al terminar el evento, desaparecen las piedras adicionales y vuelve la aparición normal."},
            {"Lluvia de Metines + Superpiedra Metin", "Aparecen más grupos en los mapas del evento, con la cantidad configurada de piedras (de 2 a 6) por punto. Las piedras destruidas se sustituyen al instante. Al terminar, vuelve la aparición normal."}
        }),
        Map.entry("it", new String[][]{
            {"Pioggia di Metin", "Sulle mappe dell’evento appaiono più Metin. Quelli distrutti vengono subito sostituiti da nuove pietre che cadono dal cielo. Alla fine le pietre aggiuntive scompaiono e tornano le apparizioni normali."},
            {"Super pietra Metin", "Nei luoghi abituali cade nello stesso punto il numero configurato di pietre (da 2 a 6). Alla fine dell’evento le pietre aggiuntive scompaiono e tornano le apparizioni normali."},
            {"Pioggia di Metin + Super pietra Metin", "Sulle mappe dell’evento appaiono più gruppi, con il numero configurato di pietre (da 2 a 6) per punto. Le pietre distrutte vengono sostituite subito. Alla fine tornano le apparizioni normali."}
        }),
        Map.entry("pt", new String[][]{
            {"Chuva de Metins", "Surgem mais Metins nos mapas do evento. Os Metins destruídos são substituídos imediatamente por pedras que caem do céu. No fim, os Metins adicionais desaparecem e a geração normal é retomada."},
            {"Super Pedra Metin", "Nos locais habituais, a quantidade configurada de pedras (2 a 6) cai no mesmo ponto. No fim do evento, as pedras adicionais desaparecem e a geração normal é retomada."},
            {"Chuva de Metins + Super Pedra Metin", "Surgem mais grupos nos mapas do evento, com a quantidade configurada de pedras (2 a 6) em cada ponto. As pedras destruídas são substituídas imediatamente. No fim, a geração normal é retomada."}
        }),
        Map.entry("pl", new String[][]{
            {"Deszcz Metinów", "Na mapach wydarzenia pojawia się więcej Metinów. Zniszczone Metiny są natychmiast zastępowane kamieniami spadającymi z nieba. Po wydarzeniu dodatkowe Metiny znikają i wracają normalne zasady odradzania."},
            {"Super Kamień Metin", "W zwykłych miejscach Metinów spada w jednym punkcie ustawiona liczba kamieni (2–6). Po wydarzeniu dodatkowe kamienie znikają i wracają normalne zasady odradzania."},
            {"Deszcz Metinów + Super Kamień Metin", "Na mapach wydarzenia pojawia się więcej grup z ustawioną liczbą kamieni (2–6) w każdym punkcie. Zniszczone kamienie są natychmiast zastępowane. Po wydarzeniu wracają normalne zasady odradzania."}
        }),
        Map.entry("ro", new String[][]{
            {"Ploaie de Metine", "Pe hărțile evenimentului apar mai multe Metine. Cele distruse sunt înlocuite imediat cu pietre care cad din cer. La final, Metinele suplimentare dispar și reapariția revine la normal."},
            {"Super Piatră Metin", "În locurile obișnuite cade în același punct numărul configurat de pietre (2–6). La finalul evenimentului, pietrele suplimentare dispar și reapariția revine la normal."},
            {"Ploaie de Metine + Super Piatră Metin", "Pe hărțile evenimentului apar mai multe grupuri, cu numărul configurat de pietre (2–6) în fiecare punct. Pietrele distruse sunt înlocuite imediat. La final, reapariția revine la normal."}
        }),
        Map.entry("cz", new String[][]{
            {"Déšť Metinů", "Na mapách události se objevuje více Metinů. Zničené Metiny ihned nahrazují nové kameny padající z nebe. Po skončení dodatečné Metiny zmizí a obnoví se běžné objevování."},
            {"Super kámen Metin", "Na běžných místech dopadá do stejného bodu nastavený počet kamenů (2–6). Po skončení události dodatečné kameny zmizí a obnoví se běžné objevování."},
            {"Déšť Metinů + Super kámen Metin", "Na mapách události se objevuje více skupin s nastaveným počtem kamenů (2–6) na každém místě. Zničené kameny se ihned nahrazují. Po skončení se obnoví běžné objevování."}
        }),
        Map.entry("hu", new String[][]{
            {"Metineső", "Az esemény térképein több Metin jelenik meg. Az elpusztított Metineket azonnal új, égből hulló kövek váltják fel. Az esemény végén a további Metinek eltűnnek, és visszaáll a szokásos megjelenés."},
            {"Szuper Metinkő", "A szokásos Metinhelyeken a beállított számú kő (2–6) hullik ugyanarra a pontra. Az esemény végén a további kövek eltűnnek, és visszaáll a szokásos megjelenés."},
            {"Metineső + Szuper Metinkő", "Az esemény térképein több csoport jelenik meg, pontonként a beállított számú kővel (2–6). Az elpusztított kövek azonnal pótlódnak. Az esemény végén visszaáll a szokásos megjelenés."}
        }),
        Map.entry("gr", new String[][]{
            {"Βροχή Metin", "Στους χάρτες της εκδήλωσης εμφανίζονται περισσότερα Metin. Όσα καταστρέφονται αντικαθίστανται αμέσως από πέτρες που πέφτουν από τον ουρανό. Στο τέλος οι επιπλέον πέτρες εξαφανίζονται και επανέρχεται η κανονική εμφάνιση."},
            {"Σούπερ Λίθος Metin", "Στις συνηθισμένες θέσεις πέφτει στο ίδιο σημείο ο καθορισμένος αριθμός λίθων (2–6). Στο τέλος της εκδήλωσης οι επιπλέον λίθοι εξαφανίζονται και επανέρχεται η κανονική εμφάνιση."},
            {"Βροχή Metin + Σούπερ Λίθος Metin", "Στους χάρτες της εκδήλωσης εμφανίζονται περισσότερες ομάδες με τον καθορισμένο αριθμό λίθων (2–6) ανά σημείο. Οι καταστραμμένοι λίθοι αντικαθίστανται αμέσως. Στο τέλος επανέρχεται η κανονική εμφάνιση."}
        }),
        Map.entry("ae", new String[][]{
            {"مطر الماتين", "تظهر أحجار ماتين أكثر في خرائط الفعالية. تُستبدل الأحجار المدمرة فورًا بأحجار تسقط من السماء. عند انتهاء الفعالية تختفي الأحجار الإضافية ويعود الظهور المعتاد."},
            {"حجر الماتين الخارق", "يسقط في مواقع الماتين المعتادة عدد الأحجار المحدد (من 2 إلى 6) في النقطة نفسها. عند انتهاء الفعالية تختفي الأحجار الإضافية ويعود الظهور المعتاد."},
            {"مطر الماتين + حجر الماتين الخارق", "تظهر مجموعات أكثر في خرائط الفعالية بالعدد المحدد من الأحجار (من 2 إلى 6) في كل نقطة. تُستبدل الأحجار المدمرة فورًا. عند انتهاء الفعالية يعود الظهور المعتاد."}
        })
    );

    /**
     * Returns the full Copy bundle for a client language code.
     */
    static Copy copy(String locale) {
        // Matching is exact and case-sensitive. copy("de") returns the German bundle, while
        // copy("DE") and copy("cs") find no key and return the English bundle. The English default
        // is looked up on every call, even when the code is found.
        return COPY.getOrDefault(locale, COPY.get("en"));
    }

    /**
     * Returns the four-line moonlight-chest text for a client language code.
     */
    static String moonDetails(String locale) {
        // Uses the same exact-match lookup and English fallback as copy; for example,
        // moonDetails("ru") returns the English text because "ru" has no entry.
        return MOON_DETAILS.getOrDefault(locale, MOON_DETAILS.get("en"));
    }

    /**
     * metinEventIndex is one-based: 1 is the rain event, 2 is the super stone event and 3 is both.
     * The result is a two-element array holding the title and then the description. It is the same
     * array instance stored in METIN_DETAILS, so a caller that writes into it changes what every
     * later call returns for that locale and index.
     */
    static String[] metinDetails(int metinEventIndex, String locale) {
        // The range check runs before the locale lookup, so any index below 1 or above 3 returns
        // null whatever the locale, and the array access below can never go out of bounds. For
        // example, metinDetails(0, "en") and metinDetails(4, "xx") both return null, so callers
        // must handle null here, unlike with the other lookups.
        if (metinEventIndex < 1 || metinEventIndex > 3) return null;
        // The index shifts down by one to reach the zero-based row. For example, metinDetails(2,
        // "de") picks row 1 of the German table, whose title is "Super-Metinstein", and
        // metinDetails(3, "xx") picks row 2 of the English table.
        return METIN_DETAILS.getOrDefault(locale, METIN_DETAILS.get("en"))[metinEventIndex - 1];
    }

    // The client uses country-style codes for some languages; map those to proper language tags.
    static Locale locale(String locale) {
        // Switching on a String throws NullPointerException when the code is null, so callers must
        // pass a non-null code. Unlike the text lookups, this method does not fall back to English
        // for an unknown code.
        String tag = switch (locale) {
            // "cz" read as a language tag would be an unrelated language subtag, not Czech; the
            // Czech language code is "cs", so "cs-CZ" yields language cs and region CZ.
            case "cz" -> "cs-CZ";
            // Greek's language code is "el"; passing "gr" straight through would not give a Greek
            // locale.
            case "gr" -> "el-GR";
            // Arabic's language code is "ar"; the "ae" key is a region code, so it is kept here
            // only as the region part of the tag.
            case "ae" -> "ar-AE";
            // "tr" is already the Turkish language code; this case only adds the TR region.
            case "tr" -> "tr-TR";
            // All other codes are already language codes and pass through unchanged with no
            // region. For example, "de" becomes a German locale with an empty country, and "pl"
            // becomes Polish.
            default -> locale;
        };
        // forLanguageTag does not throw on an ill-formed tag; it keeps only the well-formed
        // leading part. For example, "el-GR" gives language el and country GR, which the English
        // fallback in the tables never does.
        return Locale.forLanguageTag(tag);
    }

    /**
     * The private constructor stops any instance from being created; every member is static.
     */
    private PcEventCalendarLocale() {}
}
