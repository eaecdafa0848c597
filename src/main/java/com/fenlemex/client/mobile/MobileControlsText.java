/*
 * Returns the on-screen strings for the mobile control-layout editor in the active game language.
 * get looks up the language code from PcGameLocale, maps a few codes onto the keys this table
 * uses, and picks the matching row. It falls back to the English row when no row matches.
 */
package com.fenlemex.client.mobile;

/**
 * Each TEXT row lines up by position with the LANGS entry of the same index. Every row keeps the
 * same nine columns in the same order, so one id selects the same phrase in every language.
 */
final class MobileControlsText {
    private static final String[] LANGS =
            {"tr", "en", "de", "fr", "es", "it", "pt", "pl", "cz", "hu", "ro", "gr", "ae"};
    private static final String[][] TEXT = {
            {"Kontrol düzeni", "Balon", "Boyut", "Boşalt", "Sıfırla", "İptal", "Kaydet",
                    "Balonu seç ve taşı • Boyutu −/+ ile ayarla", "Konuş"},
            {"Control layout", "Slots", "Size", "Clear", "Reset", "Cancel", "Save",
                    "Select and drag a bubble • Resize with −/+", "Talk"},
            {"Steuerung", "Felder", "Größe", "Leeren", "Zurücksetzen", "Abbrechen", "Speichern",
                    "Blase wählen und ziehen • Größe mit −/+ ändern", "Sprechen"},
            {"Commandes", "Cases", "Taille", "Vider", "Réinitialiser", "Annuler", "Enregistrer",
                    "Sélectionner et déplacer • Taille avec −/+", "Parler"},
            {"Controles", "Casillas", "Tamaño", "Vaciar", "Restablecer", "Cancelar", "Guardar",
                    "Selecciona y arrastra • Tamaño con −/+", "Hablar"},
            {"Comandi", "Slot", "Dimensione", "Svuota", "Ripristina", "Annulla", "Salva",
                    "Seleziona e trascina • Dimensione con −/+", "Parla"},
            {"Controles", "Espaços", "Tamanho", "Limpar", "Redefinir", "Cancelar", "Salvar",
                    "Selecione e arraste • Tamanho com −/+", "Falar"},
            {"Sterowanie", "Pola", "Rozmiar", "Wyczyść", "Resetuj", "Anuluj", "Zapisz",
                    "Wybierz i przeciągnij • Rozmiar zmieniaj −/+", "Mów"},
            {"Ovládání", "Pozice", "Velikost", "Vyprázdnit", "Obnovit", "Zrušit", "Uložit",
                    "Vyber a přetáhni • Velikost uprav −/+", "Mluvit"},
            {"Vezérlés", "Helyek", "Méret", "Ürítés", "Alaphelyzet", "Mégse", "Mentés",
                    "Válaszd ki és húzd • Méretezés: −/+", "Beszéd"},
            {"Comenzi", "Sloturi", "Mărime", "Golește", "Resetează", "Anulează", "Salvează",
                    "Selectează și trage • Mărime cu −/+", "Vorbește"},
            {"Χειριστήρια", "Θέσεις", "Μέγεθος", "Εκκαθάριση", "Επαναφορά", "Άκυρο", "Αποθήκευση",
                    "Επίλεξε και σύρε • Μέγεθος με −/+", "Ομιλία"},
            {"تخطيط التحكم", "الخانات", "الحجم", "إفراغ", "إعادة ضبط", "إلغاء", "حفظ",
                    "اختر واسحب الزر • غيّر الحجم باستخدام −/+", "تحدث"}
    };
    /**
     * id is a column index from 0 to 8; any other value throws ArrayIndexOutOfBoundsException,
     * because no bounds check is made.
     */
    static String get(int id) {
        String lang=PcGameLocale.language();
        // Codes "cs", "el" and "ar" are rewritten to "cz", "gr" and "ae", the keys LANGS uses. For
        // example, "el" then matches index 11 and returns the Greek row.
        if(lang.equals("cs")) lang="cz"; if(lang.equals("el")) lang="gr"; if(lang.equals("ar")) lang="ae";
        // This is a linear scan over the 13 codes; the first match wins.
        for(int i=0;i<LANGS.length;i++) if(LANGS[i].equals(lang)) return TEXT[i][id];
        // Row 1 is English and serves as the fallback for any code not in LANGS.
        return TEXT[1][id];
    }
}
