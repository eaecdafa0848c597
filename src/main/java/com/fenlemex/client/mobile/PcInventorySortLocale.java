/*
 * Holds the localized sort-button, confirmation and result messages and picks one for the current
 * game language. text looks a message up in a table whose rows are languages and whose columns are
 * keys, and falls back to English when the language is not listed. result turns a numeric result
 * code into one of those keys and then resolves it through text. All state is static and never
 * written after initialisation, so calls can come in any order.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Localized texts for the inventory sort button, its confirmation and its results. */
final class PcInventorySortLocale
{
    /**
     * Language codes in the row order of VALUES. A code's position here is the row read for it, so
     * a new language needs a code here and a row in VALUES at the same position.
     */
    private static final String[] LANGUAGES = { "tr", "en", "de", "fr", "es", "it", "pt", "pl", "ro", "cz", "hu", "gr", "ae" };
    /**
     * Message keys in the column order of every VALUES row. A key's position is its column index;
     * for example, "failed" is column 10 and "timeout" is column 11.
     */
    private static final String[] KEYS = { "button", "normal", "extra", "detail", "success", "already", "busy", "locked", "wait",
            "no_space", "failed", "timeout" };
    /**
     * One row per language and one column per key. text does no length check, so every row must
     * keep exactly KEYS.length entries in KEYS order. Otherwise a lookup throws an index error or
     * returns the wrong message.
     */
    private static final String[][] VALUES = {
            { "Envanteri düzenle", "Envanter düzenlensin mi?", "Bu kategori düzenlensin mi?", "Açık sayfalar düzenlenir, uyumlu desteler birleşir.", "Envanter düzenlendi.", "Envanter zaten düzenli.", "Önce açık eşya işlem pencerelerini kapat.", "İşlemde olan bir eşya var. İşlem bitince tekrar dene.", "Tekrar düzenlemeden önce biraz bekle.", "Uygun yerleşim bulunamadı. Envanter değiştirilmedi.", "Düzenleme tamamlanamadı. Önceki yerleşim korundu.", "Düzenleme yanıtı alınamadı. Envanterini kontrol et." },
            { "Sort inventory", "Sort your inventory?", "Sort this category?", "Sort unlocked pages and combine matching stacks.", "Inventory sorted.", "Your inventory is already sorted.", "Close other item operation windows first.", "An item is in use. Try again when the operation ends.", "Wait a moment before sorting again.", "No suitable layout found. Your inventory was not changed.", "Sorting failed. The previous layout was preserved.", "No sorting reply received. Check your inventory." },
            { "Inventar sortieren", "Inventar sortieren?", "Diese Kategorie sortieren?", "Freie Seiten sortieren und passende Stapel vereinen.", "Inventar sortiert.", "Dein Inventar ist bereits sortiert.", "Schließe zuerst andere Gegenstandsfenster.", "Ein Gegenstand wird verwendet. Versuche es danach erneut.", "Warte kurz, bevor du erneut sortierst.", "Keine passende Anordnung. Das Inventar blieb unverändert.", "Sortieren fehlgeschlagen. Die alte Anordnung blieb erhalten.", "Keine Sortierantwort erhalten. Prüfe dein Inventar." },
            { "Trier l’inventaire", "Trier votre inventaire ?", "Trier cette catégorie ?", "Trier les pages débloquées et réunir les piles identiques.", "Inventaire trié.", "Votre inventaire est déjà trié.", "Fermez d’abord les autres fenêtres d’objets.", "Un objet est utilisé. Réessayez après cette opération.", "Patientez avant de trier à nouveau.", "Disposition impossible. Votre inventaire reste inchangé.", "Échec du tri. La disposition précédente a été conservée.", "Aucune réponse au tri. Vérifiez votre inventaire." },
            { "Ordenar inventario", "¿Ordenar tu inventario?", "¿Ordenar esta categoría?", "Ordena páginas desbloqueadas y une pilas compatibles.", "Inventario ordenado.", "Tu inventario ya está ordenado.", "Cierra primero las otras ventanas de objetos.", "Hay un objeto en uso. Inténtalo al terminar la operación.", "Espera un momento antes de volver a ordenar.", "No hay disposición válida. El inventario no ha cambiado.", "No se pudo ordenar. Se conservó la disposición anterior.", "No se recibió respuesta. Comprueba tu inventario." },
            { "Ordina inventario", "Ordinare l’inventario?", "Ordinare questa categoria?", "Ordina pagine sbloccate e unisci pile compatibili.", "Inventario ordinato.", "Il tuo inventario è già ordinato.", "Chiudi prima le altre finestre degli oggetti.", "Un oggetto è in uso. Riprova al termine dell’operazione.", "Attendi prima di ordinare di nuovo.", "Nessuna disposizione valida. Inventario invariato.", "Ordinamento fallito. Disposizione precedente mantenuta.", "Nessuna risposta. Controlla il tuo inventario." },
            { "Organizar inventário", "Organizar o inventário?", "Organizar esta categoria?", "Organiza páginas desbloqueadas e junta pilhas compatíveis.", "Inventário organizado.", "O inventário já está organizado.", "Fecha primeiro as outras janelas de itens.", "Um item está em uso. Tenta após terminar a operação.", "Espera um pouco antes de organizar novamente.", "Sem disposição válida. O inventário não foi alterado.", "Falha ao organizar. A disposição anterior foi mantida.", "Sem resposta à organização. Verifica o inventário." },
            { "Sortuj ekwipunek", "Posortować ekwipunek?", "Posortować tę kategorię?", "Sortuje odblokowane strony i łączy zgodne stosy.", "Ekwipunek posortowany.", "Ekwipunek jest już posortowany.", "Najpierw zamknij inne okna przedmiotów.", "Przedmiot jest używany. Spróbuj po zakończeniu operacji.", "Poczekaj chwilę przed ponownym sortowaniem.", "Brak poprawnego układu. Ekwipunek nie został zmieniony.", "Sortowanie nie powiodło się. Zachowano poprzedni układ.", "Brak odpowiedzi na sortowanie. Sprawdź ekwipunek." },
            { "Sortează inventarul", "Sortezi inventarul?", "Sortezi această categorie?", "Sortează paginile deblocate și unește stivele compatibile.", "Inventar sortat.", "Inventarul este deja sortat.", "Închide mai întâi celelalte ferestre de obiecte.", "Un obiect este folosit. Reîncearcă după operație.", "Așteaptă puțin înainte de a sorta din nou.", "Nu există un aranjament valid. Inventarul nu s-a schimbat.", "Sortare eșuată. Aranjamentul anterior a fost păstrat.", "Nu s-a primit răspuns. Verifică inventarul." },
            { "Seřadit inventář", "Seřadit inventář?", "Seřadit tuto kategorii?", "Seřadí odemčené stránky a spojí shodné hromádky.", "Inventář seřazen.", "Inventář je již seřazený.", "Nejprve zavři ostatní okna předmětů.", "Předmět se používá. Zkus to po dokončení operace.", "Před dalším řazením chvíli počkej.", "Vhodné rozložení nenalezeno. Inventář se nezměnil.", "Řazení selhalo. Původní rozložení bylo zachováno.", "Řazení neodpovědělo. Zkontroluj inventář." },
            { "Leltár rendezése", "Rendezed a leltárt?", "Rendezed ezt a kategóriát?", "A nyitott lapokat rendezi, az egyező halmokat egyesíti.", "Leltár rendezve.", "A leltár már rendezett.", "Előbb zárd be a többi tárgykezelő ablakot.", "Egy tárgy használatban van. Próbáld a művelet után.", "Várj egy kicsit az újabb rendezés előtt.", "Nincs megfelelő elrendezés. A leltár nem változott.", "A rendezés sikertelen. Az előző elrendezés megmaradt.", "Nem érkezett válasz. Ellenőrizd a leltárt." },
            { "Ταξινόμηση αποθέματος", "Ταξινόμηση αποθέματος;", "Ταξινόμηση κατηγορίας;", "Ταξινόμηση ανοικτών σελίδων και ένωση ίδιων στοίβων.", "Το απόθεμα ταξινομήθηκε.", "Το απόθεμα είναι ήδη ταξινομημένο.", "Κλείσε πρώτα τα άλλα παράθυρα αντικειμένων.", "Ένα αντικείμενο χρησιμοποιείται. Δοκίμασε μετά τη διαδικασία.", "Περίμενε λίγο πριν ταξινομήσεις ξανά.", "Δεν βρέθηκε κατάλληλη διάταξη. Το απόθεμα δεν άλλαξε.", "Η ταξινόμηση απέτυχε. Η προηγούμενη διάταξη διατηρήθηκε.", "Δεν λήφθηκε απάντηση. Έλεγξε το απόθεμά σου." },
            { "ترتيب المخزون", "هل تريد ترتيب المخزون؟", "هل تريد ترتيب هذه الفئة؟", "ترتيب الصفحات المفتوحة ودمج الأكوام المتطابقة.", "تم ترتيب المخزون.", "المخزون مرتب بالفعل.", "أغلق نوافذ التعامل مع العناصر أولاً.", "هناك عنصر قيد الاستخدام. حاول بعد انتهاء العملية.", "انتظر قليلاً قبل الترتيب مجدداً.", "تعذر إيجاد ترتيب مناسب. لم يتغير المخزون.", "تعذر إكمال الترتيب. تم الاحتفاظ بالترتيب السابق.", "لم يصل رد الترتيب. تحقق من المخزون." }
    };
    /**
     * Keys for the codes accepted by result, with code 0 being "success". Position 6 is "failed",
     * which result uses for any out-of-range code. "timeout" is not listed, so it is reachable
     * only through text.
     */
    private static final String[] RESULTS = { "success", "already", "busy", "locked", "wait", "no_space", "failed" };

    /**
     * An unknown key yields an empty string rather than an exception. An unknown language yields
     * the English row.
     */
    static String text(String key)
    {
        // A language code that is not listed, or null, makes indexOf return -1, and the English
        // row (index 1) is used instead. This fallback depends on "en" staying in LANGUAGES.
        int language = Arrays.asList(LANGUAGES).indexOf(PcGameLocale.language());
        if (language < 0)
            language = Arrays.asList(LANGUAGES).indexOf("en");
        int index = Arrays.asList(KEYS).indexOf(key);
        // For key "busy" with language "de", index is 6 and language is 2, so the text is
        // VALUES[2][6].
        return index < 0 ? "" : VALUES[language][index];
    }

    static String result(int result)
    {
        // Negative or too-large codes collapse to index 6. For example, result(9) reads
        // RESULTS[6], which is "failed", and text finds that key at KEYS column 10.
        return text(RESULTS[result < 0 || result >= RESULTS.length ? 6 : result]);
    }

    private PcInventorySortLocale()
    {
    }
}
