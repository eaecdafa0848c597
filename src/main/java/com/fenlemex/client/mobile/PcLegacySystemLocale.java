/*
 * Rewrites a fixed set of exact message strings into bracketed LS tokens, and a countdown message
 * into a token that carries its number; any other text, including null, is returned unchanged.
 */
package com.fenlemex.client.mobile;

/**
 * Maps exact legacy system messages to language tokens.
 */
final class PcLegacySystemLocale {
    private PcLegacySystemLocale() {
    }

    /**
     * Matching is exact, with no trimming or case folding.
     */
    static String normalize(String message) {
        if (message == null) return null;
        switch (message) {
            case "İşlem iptal edildi.":
                return "[LS;511]";
            case "Oyun kapatılıyor. Lütfen bekleyin.":
                return "[LS;513]";
            case "Karakter seçim ekranına dönülüyor. Lütfen bekleyin.":
                return "[LS;515]";
            case "Giriş ekranına dönülüyor. Lütfen bekleyin.":
                return "[LS;512]";
            default:
                break;
        }
        // The whole message must match; the digits before the first space go into the token, so
        // "45 saniye kaldı." becomes "[LS;510;45]".
        if (message.matches("[0-9]{1,3} saniye kaldı\\.")) {
            return "[LS;510;" + message.substring(0, message.indexOf(' ')) + "]";
        }
        return message;
    }
}
