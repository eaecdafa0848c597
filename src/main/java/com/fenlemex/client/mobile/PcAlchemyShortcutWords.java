/*
 * Returns the yes/no question about Dragon Stone Alchemy in the language given by a short code,
 * with turn-off wording when `deactivation` is true.
 */
package com.fenlemex.client.mobile;

/**
 * Codes are matched exactly as given, so upper-case or longer codes such as a region suffix do not
 * match any case.
 */
final class PcAlchemyShortcutWords{static String question(String code,boolean deactivation){switch(code){case"ae":return deactivation?"هل تريد إيقاف كيمياء حجر التنين؟":"هل تريد استخدام كيمياء حجر التنين؟";
case"cz":return deactivation?"Chceš vypnout alchymii dračích kamenů?":"Chceš používat alchymii dračích kamenů?";
case"de":return deactivation?"Möchtest du die Drachensteinalchemie deaktivieren?":"Möchtest du die Drachensteinalchemie verwenden?";
case"en":return deactivation?"Do you want to deactivate Dragon Stone Alchemy?":"Do you want to use Dragon Stone Alchemy?";
case"es":return deactivation?"¿Quieres desactivar la alquimia de piedras dragón?":"¿Quieres usar la alquimia de piedras dragón?";
case"fr":return deactivation?"Veux-tu désactiver l’alchimie des pierres-dragons ?":"Veux-tu utiliser l’alchimie des pierres-dragons ?";
case"gr":return deactivation?"Θέλεις να απενεργοποιήσεις την αλχημεία Δρακόλιθων;":"Θέλεις να χρησιμοποιήσεις την αλχημεία Δρακόλιθων;";
case"hu":return deactivation?"Szeretnéd kikapcsolni a Sárkánykő-alkímiát?":"Szeretnéd használni a Sárkánykő-alkímiát?";
case"it":return deactivation?"Vuoi disattivare l’alchimia della Pietra del Drago?":"Vuoi usare l’alchimia della Pietra del Drago?";
case"pl":return deactivation?"Czy chcesz wyłączyć alchemię Smoczych Kamieni?":"Czy chcesz użyć alchemii Smoczych Kamieni?";
case"pt":return deactivation?"Queres desativar a alquimia de pedras do dragão?":"Queres usar a alquimia de pedras do dragão?";
case"ro":return deactivation?"Vrei să dezactivezi Alchimia Pietrei Dragon?":"Vrei să folosești Alchimia Pietrei Dragon?";
case"tr":return deactivation?"Ejderha taşı simyasını kapatmak istiyor musun?":"Ejderha taşı simyasını kullanmak istiyor musun?";
// Any code not listed, and the `en` case, give the same English text.
default:return deactivation?"Do you want to deactivate Dragon Stone Alchemy?":"Do you want to use Dragon Stone Alchemy?";}}}
