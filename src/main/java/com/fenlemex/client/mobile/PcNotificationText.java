/*
 * Looks up short notification strings in the current game language. Each row of the table starts
 * with a language code followed by six texts. get(field) scans the rows for a code equal to
 * PcGameLocale.language() and returns the text at column field + 1. When no row matches, including
 * a null language, the English row is used.
 */
package com.fenlemex.client.mobile;

final class PcNotificationText {
    /**
     * Column order per row: code, death title, death body, shop title, shop body, generic title,
     * return-to-game action; every row must keep all seven entries so each field index resolves.
     */
    private static final String[][] TEXT = {
            {"tr", "Karakterin öldü", "Yeniden başlamak için oyuna dön.", "Pazar", "Pazarında bir güncelleme var.", "Oyun bildirimi", "Oyuna dön"},
            {"en", "Your character died", "Return to the game to restart.", "Shop", "There is an update in your shop.", "Game notification", "Return to game"},
            {"de", "Dein Charakter ist gestorben", "Kehre zum Spiel zurück, um neu zu starten.", "Laden", "Es gibt Neuigkeiten in deinem Laden.", "Spielbenachrichtigung", "Zum Spiel"},
            {"fr", "Votre personnage est mort", "Retournez dans le jeu pour recommencer.", "Boutique", "Votre boutique a été mise à jour.", "Notification du jeu", "Retour au jeu"},
            {"es", "Tu personaje ha muerto", "Vuelve al juego para reiniciar.", "Tienda", "Hay novedades en tu tienda.", "Notificación del juego", "Volver al juego"},
            {"it", "Il tuo personaggio è morto", "Torna al gioco per ricominciare.", "Negozio", "Ci sono novità nel tuo negozio.", "Notifica di gioco", "Torna al gioco"},
            {"pt", "A tua personagem morreu", "Volta ao jogo para recomeçar.", "Loja", "Há novidades na tua loja.", "Notificação do jogo", "Voltar ao jogo"},
            {"pl", "Twoja postać zginęła", "Wróć do gry, aby rozpocząć ponownie.", "Sklep", "W twoim sklepie pojawiły się nowe informacje.", "Powiadomienie z gry", "Wróć do gry"},
            {"cz", "Tvá postava zemřela", "Vrať se do hry a začni znovu.", "Obchod", "V tvém obchodě jsou nové informace.", "Herní oznámení", "Zpět do hry"},
            {"hu", "A karaktered meghalt", "Térj vissza a játékba az újrakezdéshez.", "Bolt", "Új információ érkezett a boltodról.", "Játékértesítés", "Vissza a játékba"},
            {"ro", "Personajul tău a murit", "Revino în joc pentru a reîncepe.", "Magazin", "Ai noutăți în magazin.", "Notificare din joc", "Revino în joc"},
            {"gr", "Ο χαρακτήρας σου πέθανε", "Επέστρεψε στο παιχνίδι για να ξεκινήσεις ξανά.", "Κατάστημα", "Υπάρχει ενημέρωση στο κατάστημά σου.", "Ειδοποίηση παιχνιδιού", "Επιστροφή στο παιχνίδι"},
            {"ae", "ماتت شخصيتك", "عد إلى اللعبة للبدء من جديد.", "المتجر", "هناك تحديث في متجرك.", "إشعار اللعبة", "العودة إلى اللعبة"}
    };

    /**
     * field is 0 to 5; field 2 returns the shop title, e.g. "Laden" for "de". A larger field
     * overruns the row and throws ArrayIndexOutOfBoundsException.
     */
    static String get(int field) {
        String language = PcGameLocale.language();
        for (String[] row : TEXT) {
            if (row[0].equals(language)) {
                return row[field + 1];
            }
        }
        // Row 1 is English, used as the fallback for any language not in the table.
        return TEXT[1][field + 1];
    }

    private PcNotificationText() {
    }
}
