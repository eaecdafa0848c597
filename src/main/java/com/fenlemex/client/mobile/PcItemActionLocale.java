/*
 * Looks up translated text for the item action menu by pairing the game's current language code
 * with a message key. LANGUAGES and KEYS are parallel index tables into VALUES: a language's
 * position picks the row and a key's position picks the column, so the three arrays must stay
 * aligned. Strings come back raw, with their {name}, {count} and {price} placeholders left for the
 * caller to fill. An unknown language falls back to the English row, and an unknown key yields an
 * empty string.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/**
 * Holds only private static tables and one static lookup. The shown code never writes to the
 * arrays, so calls to text share no changing state.
 */
final class PcItemActionLocale {

    /**
     * Order matters here: each code's position is its row index in VALUES. Index 1, "en", must
     * keep pointing at the English row, because text falls back to it. To add a language, append
     * its code here and add its row at the same position in VALUES.
     */
    private static final String[] LANGUAGES = {"tr", "en", "de", "fr", "es", "it", "pt", "pl", "ro", "cz", "hu", "gr", "ae"};

    /**
     * Each key's position is its column index in every VALUES row. For example, "wait" is at index
     * 7, so the eighth string of every row is that language's waiting message. A new key must be
     * appended here, with a string at the same position in all thirteen rows. Otherwise lookups
     * return the wrong text or throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEYS = {
        "ask", "drop", "sell", "destroy", "cancel", "confirm_sell", "confirm_destroy",
        "wait", "ok", "busy", "invalid", "protected", "disabled", "changed", "expired",
        "gold_limit", "failed", "timeout"
    };

    /**
     * Thirteen rows of eighteen strings each: one row per LANGUAGES entry and one column per KEYS
     * entry. Only ask, confirm_sell and confirm_destroy carry placeholders. ask has {name} only,
     * confirm_destroy has {name} and {count}, and confirm_sell has all three.
     */
    private static final String[][] VALUES = {
        // Turkish
        {
            "{name} ile ne yapmak istiyorsun?", "Yere at", "Sat", "Sil", "İptal",
            "{name} (x{count}) eşyasını net {price} Yang karşılığında satmak istiyor musun?",
            "{name} (x{count}) kalıcı olarak silinsin mi?",
            "İşlem bekleniyor.", "İşlem tamamlandı.", "Önce açık eşya işlem pencerelerini kapat.",
            "Eşya bilgisi geçersiz.", "Bu eşya için bu işlem yapılamaz.",
            "Yerden satış sunucuda kapalı.", "Eşya değişti. Menüyü yeniden aç.",
            "Onayın süresi doldu. Menüyü yeniden aç.", "Yang sınırı nedeniyle satış yapılamıyor.",
            "İşlem tamamlanamadı.", "Yanıt alınamadı. Envanterini kontrol et."
        },
        // English
        {
            "What would you like to do with {name}?", "Drop", "Sell", "Delete", "Cancel",
            "Sell {name} (x{count}) for a net amount of {price} Yang?",
            "Permanently delete {name} (x{count})?",
            "Waiting for the operation.", "Operation completed.", "Close other item operation windows first.",
            "Invalid item information.", "This action is not allowed for this item.",
            "Selling from this menu is disabled on the server.", "The item changed. Open the menu again.",
            "Confirmation expired. Open the menu again.", "The Yang limit prevents this sale.",
            "The operation could not be completed.", "No response received. Check your inventory."
        },
        // German
        {
            "Was möchtest du mit {name} tun?", "Fallen lassen", "Verkaufen", "Löschen", "Abbrechen",
            "{name} (x{count}) für netto {price} Yang verkaufen?",
            "{name} (x{count}) endgültig löschen?",
            "Vorgang wird bearbeitet.", "Vorgang abgeschlossen.", "Schließe zuerst andere Gegenstandsfenster.",
            "Ungültige Gegenstandsdaten.", "Diese Aktion ist für diesen Gegenstand nicht erlaubt.",
            "Der Verkauf über dieses Menü ist auf dem Server deaktiviert.", "Der Gegenstand wurde verändert. Öffne das Menü erneut.",
            "Die Bestätigung ist abgelaufen. Öffne das Menü erneut.", "Das Yang-Limit verhindert diesen Verkauf.",
            "Der Vorgang konnte nicht abgeschlossen werden.", "Keine Antwort erhalten. Prüfe dein Inventar."
        },
        // French
        {
            "Que souhaites-tu faire avec {name} ?", "Jeter", "Vendre", "Supprimer", "Annuler",
            "Vendre {name} (x{count}) pour un montant net de {price} Yang ?",
            "Supprimer définitivement {name} (x{count}) ?",
            "Opération en cours.", "Opération terminée.", "Ferme les autres fenêtres de gestion des objets.",
            "Informations de l’objet invalides.", "Cette action est interdite pour cet objet.",
            "La vente depuis ce menu est désactivée sur le serveur.", "L’objet a changé. Rouvre le menu.",
            "La confirmation a expiré. Rouvre le menu.", "La limite de Yang empêche cette vente.",
            "Impossible de terminer cette opération.", "Aucune réponse reçue. Vérifie ton inventaire."
        },
        // Spanish
        {
            "¿Qué quieres hacer con {name}?", "Tirar", "Vender", "Eliminar", "Cancelar",
            "¿Vender {name} (x{count}) por un importe neto de {price} Yang?",
            "¿Eliminar permanentemente {name} (x{count})?",
            "Operación en curso.", "Operación completada.", "Cierra primero otras ventanas de gestión de objetos.",
            "Información del objeto no válida.", "No se permite esta acción para este objeto.",
            "La venta desde este menú está desactivada en el servidor.", "El objeto ha cambiado. Abre el menú de nuevo.",
            "La confirmación ha caducado. Abre el menú de nuevo.", "El límite de Yang impide esta venta.",
            "No se pudo completar la operación.", "No se recibió respuesta. Revisa tu inventario."
        },
        // Italian
        {
            "Cosa vuoi fare con {name}?", "Getta", "Vendi", "Elimina", "Annulla",
            "Vendere {name} (x{count}) per un ricavo netto di {price} Yang?",
            "Eliminare definitivamente {name} (x{count})?",
            "Operazione in corso.", "Operazione completata.", "Chiudi prima le altre finestre degli oggetti.",
            "Informazioni oggetto non valide.", "Questa azione non è consentita per questo oggetto.",
            "La vendita da questo menu è disattivata sul server.", "L’oggetto è cambiato. Riapri il menu.",
            "La conferma è scaduta. Riapri il menu.", "Il limite di Yang impedisce questa vendita.",
            "Impossibile completare l’operazione.", "Nessuna risposta ricevuta. Controlla l’inventario."
        },
        // Portuguese
        {
            "O que queres fazer com {name}?", "Largar", "Vender", "Eliminar", "Cancelar",
            "Vender {name} (x{count}) pelo valor líquido de {price} Yang?",
            "Eliminar permanentemente {name} (x{count})?",
            "Operação em curso.", "Operação concluída.", "Fecha primeiro as outras janelas de itens.",
            "Informação do item inválida.", "Esta ação não é permitida para este item.",
            "A venda neste menu está desativada no servidor.", "O item foi alterado. Abre o menu novamente.",
            "A confirmação expirou. Abre o menu novamente.", "O limite de Yang impede esta venda.",
            "Não foi possível concluir a operação.", "Sem resposta. Verifica o inventário."
        },
        // Polish
        {
            "Co chcesz zrobić z przedmiotem {name}?", "Wyrzuć", "Sprzedaj", "Usuń", "Anuluj",
            "Sprzedać {name} (x{count}) za kwotę netto {price} Yang?",
            "Trwale usunąć {name} (x{count})?",
            "Trwa przetwarzanie.", "Operacja zakończona.", "Najpierw zamknij inne okna zarządzania przedmiotami.",
            "Nieprawidłowe dane przedmiotu.", "Ta czynność jest niedozwolona dla tego przedmiotu.",
            "Sprzedaż z tego menu jest wyłączona na serwerze.", "Przedmiot się zmienił. Otwórz menu ponownie.",
            "Potwierdzenie wygasło. Otwórz menu ponownie.", "Limit Yang uniemożliwia tę sprzedaż.",
            "Nie można ukończyć operacji.", "Brak odpowiedzi. Sprawdź ekwipunek."
        },
        // Romanian
        {
            "Ce dorești să faci cu {name}?", "Aruncă", "Vinde", "Șterge", "Anulează",
            "Vinzi {name} (x{count}) pentru suma netă de {price} Yang?",
            "Ștergi definitiv {name} (x{count})?",
            "Operațiune în curs.", "Operațiune finalizată.", "Închide mai întâi celelalte ferestre pentru obiecte.",
            "Informații nevalide despre obiect.", "Această acțiune nu este permisă pentru acest obiect.",
            "Vânzarea din acest meniu este dezactivată pe server.", "Obiectul s-a schimbat. Deschide din nou meniul.",
            "Confirmarea a expirat. Deschide din nou meniul.", "Limita de Yang împiedică vânzarea.",
            "Operațiunea nu a putut fi finalizată.", "Nu s-a primit răspuns. Verifică inventarul."
        },
        // Czech
        {
            "Co chceš udělat s předmětem {name}?", "Zahodit", "Prodat", "Smazat", "Zrušit",
            "Prodat {name} (x{count}) za čistou částku {price} Yang?",
            "Trvale smazat {name} (x{count})?",
            "Probíhá zpracování.", "Operace dokončena.", "Nejprve zavři ostatní okna pro práci s předměty.",
            "Neplatné údaje předmětu.", "Tato akce není pro tento předmět povolena.",
            "Prodej z tohoto menu je na serveru vypnutý.", "Předmět se změnil. Otevři menu znovu.",
            "Potvrzení vypršelo. Otevři menu znovu.", "Limit Yang brání prodeji.",
            "Operaci se nepodařilo dokončit.", "Bez odpovědi. Zkontroluj inventář."
        },
        // Hungarian
        {
            "Mit szeretnél tenni ezzel: {name}?", "Eldobás", "Eladás", "Törlés", "Mégse",
            "Eladod ezt: {name} (x{count}), nettó {price} Yang összegért?",
            "Végleg törlöd ezt: {name} (x{count})?",
            "Feldolgozás folyamatban.", "Művelet befejezve.", "Előbb zárd be a többi tárgykezelő ablakot.",
            "Érvénytelen tárgyadatok.", "Ez a művelet nem engedélyezett ennél a tárgynál.",
            "Az eladás ebből a menüből ki van kapcsolva a szerveren.", "A tárgy megváltozott. Nyisd meg újra a menüt.",
            "A megerősítés lejárt. Nyisd meg újra a menüt.", "A Yang-korlát miatt nem lehet eladni.",
            "A művelet nem fejezhető be.", "Nem érkezett válasz. Ellenőrizd a leltárt."
        },
        // Greek
        {
            "Τι θέλεις να κάνεις με το {name};", "Πέταγμα", "Πώληση", "Διαγραφή", "Ακύρωση",
            "Πώληση του {name} (x{count}) για καθαρό ποσό {price} Yang;",
            "Οριστική διαγραφή του {name} (x{count});",
            "Η ενέργεια εκτελείται.", "Η ενέργεια ολοκληρώθηκε.", "Κλείσε πρώτα τα άλλα παράθυρα αντικειμένων.",
            "Μη έγκυρα στοιχεία αντικειμένου.", "Αυτή η ενέργεια δεν επιτρέπεται για το αντικείμενο.",
            "Η πώληση από αυτό το μενού είναι απενεργοποιημένη στον διακομιστή.", "Το αντικείμενο άλλαξε. Άνοιξε ξανά το μενού.",
            "Η επιβεβαίωση έληξε. Άνοιξε ξανά το μενού.", "Το όριο Yang εμποδίζει την πώληση.",
            "Η ενέργεια δεν ολοκληρώθηκε.", "Δεν ελήφθη απάντηση. Έλεγξε το απόθεμά σου."
        },
        // Arabic
        {
            "ماذا تريد أن تفعل بـ {name}؟", "إسقاط", "بيع", "حذف", "إلغاء",
            "هل تريد بيع {name} (x{count}) مقابل صافي {price} يانغ؟",
            "هل تريد حذف {name} (x{count}) نهائيًا؟",
            "جارٍ تنفيذ العملية.", "اكتملت العملية.", "أغلق نوافذ إدارة الأدوات الأخرى أولًا.",
            "معلومات الأداة غير صالحة.", "هذه العملية غير مسموحة لهذه الأداة.",
            "البيع من هذه القائمة معطل على الخادم.", "تغيرت الأداة. افتح القائمة مجددًا.",
            "انتهت صلاحية التأكيد. افتح القائمة مجددًا.", "حد اليانغ يمنع عملية البيع.",
            "تعذر إتمام العملية.", "لم يصل رد. تحقق من مخزونك."
        }
    };

    /**
     * Finds the text with two linear searches over freshly wrapped arrays, plus a third when the
     * language is unknown. This runs on every call but stays cheap at thirteen languages and
     * eighteen keys.
     */
    static String text(String key) {
        // The language is read on every call, so no copy of it is held in this class.
        String language = PcGameLocale.language();
        // List.indexOf matches with equals, so the match is exact and case-sensitive: "EN" or
        // "en-US" is not found. A null language also gives -1 here, and all of these fall through
        // to English.
        int languageIndex = Arrays.asList(LANGUAGES).indexOf(language);
        // Fallback example: language "ja" gives -1, so the index becomes 1 and the English row is
        // used. This relies on "en" staying in LANGUAGES. If it were removed, the index would stay
        // -1 and the final array access would throw.
        if (languageIndex < 0) languageIndex = Arrays.asList(LANGUAGES).indexOf("en");
        // Keys use the same exact, case-sensitive matching, so a null or misspelled key is not
        // found.
        int keyIndex = Arrays.asList(KEYS).indexOf(key);
        // A missing key returns empty text rather than another language's string, so the caller
        // shows a blank label instead of failing.
        if (keyIndex < 0) return "";
        // Worked example: language "de" is index 2 and key "wait" is index 7, giving "Vorgang wird
        // bearbeitet.".
        return VALUES[languageIndex][keyIndex];
    }

    /**
     * Private, so the class is reached only through the static text method.
     */
    private PcItemActionLocale() {
    }
}
