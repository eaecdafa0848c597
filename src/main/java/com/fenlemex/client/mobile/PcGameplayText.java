/*
 * Holds the translated texts shown by the touch controls for gameplay tools and returns one of
 * them by language code and position. LANGS and TEXT are parallel arrays: the language's position
 * in LANGS picks the row of TEXT, and the index picks the entry within that row. Every row lists
 * the same texts in the same order, so one index means the same message in every language. The
 * one-argument get asks PcGameLocale for the current language and hands it to the two-argument
 * get. That method maps a few standard codes onto this table's keys and falls back to the English
 * row when no key matches. Both arrays are built once with the class and never changed.
 */
package com.fenlemex.client.mobile;

/** Localized touch strings for gameplay tools. */
final class PcGameplayText {
	/**
	 * Lookup keys, one for each row of TEXT and in the same order. The code at position i must
	 * describe the language of TEXT[i]. Matching uses String.equals, so it is exact and
	 * case-sensitive: "EN" or "en-US" finds nothing here and gets English. Three keys differ from
	 * the usual two-letter codes, and get maps those codes onto them. The fallback in get reads
	 * row 1 directly, so "en" has to stay at position 1, or unknown languages will silently get
	 * another language's text.
	 */
	private static final String[] LANGS =
			{ "tr", "en", "de", "fr", "es", "it", "pt", "pl", "cz", "hu", "ro", "gr", "ae" };
	/**
	 * One row for each LANGS entry, each holding the same 17 texts in the same order. Index 0 to 4
	 * are action labels, and index 5 is a short unit suffix. Index 6 to 12 are tap prompts and
	 * hints, 13 and 14 are setting labels, 15 is a title, and 16 is the long help paragraph for
	 * that title. To add a text, append it at the same position in every row. A shorter row throws
	 * ArrayIndexOutOfBoundsException only for that language, which makes the fault easy to miss in
	 * testing. To add a language, add its key to LANGS and its row here at the same position.
	 */
	private static final String[][] TEXT = {
			{"Tecrübe yüzüğü kullan","Cesaret pelerini kullan","Combo kullan",
			"Tekrar giriş yap","Dönüşüm küresi kullan","sn",
			"Uygulanacak eşyaya dokun. Geri: iptal.","Hedef slota dokun. Geri: iptal.",
			"Beceriyi atamak için bir hızlı yuvaya dokun.",
			"İfadeyi atamak için bir hızlı yuvaya dokun.",
			"Eşyayı atamak için bir hızlı yuvaya dokun.",
			"Ayırmak için boş bir slota dokun. Geri: iptal.",
			"Takas için önce yığını böl.","Yuva sayısı","Düğme boyutu",
			"Otomatik İksir",
			"İksirleri ve HP/SP eşiklerini seç. Sağ alttaki Açık/Kapalı düğmesi " +
					"seçili tüm iksirleri birlikte yönetir. Açıkken düğme basılı görünür. " +
					"Seçim olmayan satır kullanılmaz; açmak için en az bir iksir seç. " +
					"Değişiklikler otomatik kaydedilir; sağ üstten kapattığında son " +
					"ayarlar da kaydedilir. HP/SP eşiğe indiğinde yalnızca seçili " +
					"iksirler kullanılır. Otomatik av sırasında bu yardımcı duraklar; " +
					"otomatik avın kendi iksir kuralları geçerlidir."},
			{"Use EXP ring","Use bravery cape","Use combo","Reconnect",
			"Use polymorph marble","s","Tap the item to apply to. Back: cancel.",
			"Tap the destination slot. Back: cancel.",
			"Tap a quick slot to assign the skill.",
			"Tap a quick slot to assign the emotion.",
			"Tap a quick slot to assign the item.",
			"Tap an empty slot to split the stack. Back: cancel.",
			"Split the stack before trading.","Slot count","Button size",
			"Automatic Potions",
			"Choose potions and HP/SP thresholds. The bottom-right On/Off button controls all selected potions together and stays pressed while on. A row without a selection is inactive; select at least one potion to enable the helper. Changes save automatically, including the latest settings when you close at the top right. Only selected potions are used at the chosen threshold. This helper pauses during auto hunt, which retains its own potion rules."},
			{"EXP-Ring verwenden","Tapferkeitsumhang verwenden",
			"Combo verwenden","Neu verbinden",
			"Verwandlungskugel verwenden","s",
			"Tippe auf den Zielgegenstand. Zurück: Abbrechen.",
			"Tippe auf den Zielplatz. Zurück: Abbrechen.",
			"Tippe auf einen Schnellplatz für die Fertigkeit.",
			"Tippe auf einen Schnellplatz für die Emotion.",
			"Tippe auf einen Schnellplatz für den Gegenstand.",
			"Tippe auf einen freien Platz zum Teilen. Zurück: Abbrechen.",
			"Teile den Stapel vor dem Handel.","Anzahl der Plätze","Schaltflächengröße",
			"Automatische Tränke",
			"Wähle Tränke und LP/MP-Grenzwerte. Die Ein/Aus-Taste unten rechts steuert alle gewählten Tränke gemeinsam und bleibt bei Ein gedrückt. Ohne Auswahl bleibt eine Zeile inaktiv. Wähle zum Einschalten mindestens einen Trank. Änderungen werden automatisch gespeichert, auch beim Schließen oben rechts. Nur gewählte Tränke werden am Grenzwert benutzt. Während der Autojagd pausiert diese Hilfe; deren eigene Trankregeln gelten."},
			{"Utiliser l’anneau d’EXP","Utiliser la cape de bravoure",
			"Utiliser le combo","Se reconnecter",
			"Utiliser l’orbe de polymorphie","s",
			"Touchez l’objet cible. Retour : annuler.",
			"Touchez l’emplacement cible. Retour : annuler.",
			"Touchez un raccourci pour y placer la compétence.",
			"Touchez un raccourci pour y placer l’émotion.",
			"Touchez un raccourci pour y placer l’objet.",
			"Touchez un emplacement vide pour séparer la pile. Retour : annuler.",
			"Séparez la pile avant l’échange.","Nombre de raccourcis",
			"Taille des boutons","Potions automatiques",
			"Choisis les potions et les seuils PV/PM. Le bouton Activé/Désactivé en bas à droite contrôle toutes les potions choisies et reste enfoncé quand il est actif. Une ligne sans sélection reste inactive. Choisis au moins une potion pour activer cette aide. Les réglages sont enregistrés automatiquement, y compris à la fermeture en haut à droite. Seules les potions choisies sont utilisées au seuil défini. Pendant la chasse automatique, cette aide est suspendue ; les règles de potions de la chasse restent applicables."},
			{"Usar anillo de EXP","Usar capa de valor","Usar combo",
			"Reconectar","Usar esfera de transformación","s",
			"Toca el objeto de destino. Atrás: cancelar.",
			"Toca la casilla de destino. Atrás: cancelar.",
			"Toca una casilla rápida para asignar la habilidad.",
			"Toca una casilla rápida para asignar la emoción.",
			"Toca una casilla rápida para asignar el objeto.",
			"Toca una casilla vacía para dividir la pila. Atrás: cancelar.",
			"Divide la pila antes de comerciar.","Número de casillas","Tamaño del botón",
			"Pociones automáticas",
			"Elige pociones y umbrales de HP/SP. El botón Activado/Desactivado de abajo a la derecha controla todas las pociones elegidas y queda pulsado al activarse. Una fila sin selección queda inactiva. Elige al menos una poción para activarlo. Los cambios se guardan automáticamente, también al cerrar desde arriba a la derecha. Solo se usan las pociones elegidas al alcanzar el umbral. Durante la caza automática, esta ayuda se pausa y se aplican las reglas de pociones de la caza."},
			{"Usa anello EXP","Usa mantello del coraggio","Usa combo",
			"Riconnetti","Usa sfera di trasformazione","s",
			"Tocca l’oggetto di destinazione. Indietro: annulla.",
			"Tocca lo spazio di destinazione. Indietro: annulla.",
			"Tocca uno slot rapido per assegnare l’abilità.",
			"Tocca uno slot rapido per assegnare l’emozione.",
			"Tocca uno slot rapido per assegnare l’oggetto.",
			"Tocca uno slot vuoto per dividere la pila. Indietro: annulla.",
			"Dividi la pila prima dello scambio.","Numero di slot","Dimensione pulsanti",
			"Pozioni automatiche",
			"Scegli pozioni e soglie HP/SP. Il pulsante Attivo/Disattivo in basso a destra controlla tutte le pozioni scelte e resta premuto quando è attivo. Una riga senza selezione resta inattiva. Seleziona almeno una pozione per attivarlo. Le modifiche si salvano automaticamente, anche chiudendo in alto a destra. Si usano solo le pozioni scelte alla soglia impostata. Durante la caccia automatica la funzione si sospende e valgono le regole delle pozioni della caccia."},
			{"Usar anel de EXP","Usar capa da coragem","Usar combo",
			"Reconectar","Usar esfera de transformação","s",
			"Toque no item de destino. Voltar: cancelar.",
			"Toque no espaço de destino. Voltar: cancelar.",
			"Toque num espaço rápido para atribuir a habilidade.",
			"Toque num espaço rápido para atribuir a emoção.",
			"Toque num espaço rápido para atribuir o item.",
			"Toque num espaço vazio para dividir a pilha. Voltar: cancelar.",
			"Divida a pilha antes de negociar.","Número de espaços","Tamanho dos botões",
			"Poções automáticas",
			"Escolhe as poções e os limites HP/SP. O botão Ligado/Desligado no canto inferior direito controla todas as poções escolhidas e fica premido quando está ligado. Uma linha sem seleção fica inativa. Escolhe pelo menos uma poção para ativar. As alterações guardam-se automaticamente, também ao fechar no canto superior direito. Só são usadas as poções escolhidas no limite definido. Durante a caça automática, esta ajuda pausa e aplicam-se as regras de poções da caça."},
			{"Użyj pierścienia EXP","Użyj peleryny męstwa","Użyj combo",
			"Połącz ponownie","Użyj marmuru polimorfii","s",
			"Dotknij przedmiotu docelowego. Wstecz: anuluj.",
			"Dotknij pola docelowego. Wstecz: anuluj.",
			"Dotknij szybkiego pola, aby przypisać umiejętność.",
			"Dotknij szybkiego pola, aby przypisać emocję.",
			"Dotknij szybkiego pola, aby przypisać przedmiot.",
			"Dotknij pustego pola, aby podzielić stos. Wstecz: anuluj.",
			"Podziel stos przed wymianą.","Liczba pól","Rozmiar przycisków",
			"Automatyczne mikstury",
			"Wybierz mikstury i progi PŻ/PE. Przycisk Wł./Wył. w prawym dolnym rogu steruje wszystkimi wybranymi miksturami i pozostaje wciśnięty, gdy jest włączony. Wiersz bez wyboru jest nieaktywny. Wybierz co najmniej jedną miksturę, aby włączyć pomocnika. Zmiany zapisują się automatycznie, również po zamknięciu w prawym górnym rogu. Używane są tylko wybrane mikstury przy wskazanym progu. Podczas automatycznych łowów pomocnik jest wstrzymany i obowiązują zasady mikstur tych łowów."},
			{"Použít prsten EXP","Použít plášť odvahy","Použít kombo",
			"Znovu připojit","Použít kouli proměny","s",
			"Klepni na cílový předmět. Zpět: zrušit.",
			"Klepni na cílovou pozici. Zpět: zrušit.",
			"Klepni na rychlou pozici pro přiřazení schopnosti.",
			"Klepni na rychlou pozici pro přiřazení emoce.",
			"Klepni na rychlou pozici pro přiřazení předmětu.",
			"Klepni na prázdnou pozici pro rozdělení. Zpět: zrušit.",
			"Před obchodem rozděl hromádku.","Počet pozic","Velikost tlačítek",
			"Automatické lektvary",
			"Vyber lektvary a hranice HP/SP. Tlačítko Zapnuto/Vypnuto vpravo dole ovládá všechny vybrané lektvary a při zapnutí zůstává stisknuté. Řádek bez výběru je neaktivní. K zapnutí vyber alespoň jeden lektvar. Změny se ukládají automaticky, také při zavření vpravo nahoře. Při dosažení hranice se používají jen vybrané lektvary. Během automatického lovu se pomocník pozastaví a platí pravidla lektvarů lovu."},
			{"EXP-gyűrű használata","Bátorságköpeny használata",
			"Kombó használata","Újracsatlakozás","Átváltoztató gömb használata","mp",
			"Érintsd meg a célként választott tárgyat. Vissza: mégse.",
			"Érintsd meg a célhelyet. Vissza: mégse.",
			"Érints meg egy gyorshelyet a képesség hozzárendeléséhez.",
			"Érints meg egy gyorshelyet az érzelem hozzárendeléséhez.",
			"Érints meg egy gyorshelyet a tárgy hozzárendeléséhez.",
			"Érints meg egy üres helyet a halom felosztásához. Vissza: mégse.",
			"Kereskedés előtt oszd fel a halmot.","Helyek száma","Gombméret",
			"Automatikus italok",
			"Válaszd ki az italokat és a HP/SP-határokat. A jobb alsó Be/Ki gomb minden kijelölt italt együtt vezérel, és bekapcsolva benyomva marad. A kijelölés nélküli sor inaktív. Bekapcsoláshoz válassz legalább egy italt. A módosítások automatikusan mentődnek, a jobb felső bezáráskor is. A megadott határnál csak a kijelölt italokat használja. Automatikus vadászat alatt a segéd szünetel, és a vadászat saját italszabályai érvényesek."},
			{"Folosește inelul EXP","Folosește mantia curajului","Folosește combo",
			"Reconectare","Folosește globul transformării","s",
			"Atinge obiectul țintă. Înapoi: anulează.",
			"Atinge slotul destinație. Înapoi: anulează.",
			"Atinge un slot rapid pentru a atribui abilitatea.",
			"Atinge un slot rapid pentru a atribui emoția.",
			"Atinge un slot rapid pentru a atribui obiectul.",
			"Atinge un slot gol pentru a împărți stiva. Înapoi: anulează.",
			"Împarte stiva înainte de schimb.","Număr de sloturi","Dimensiunea butoanelor",
			"Poțiuni automate",
			"Alege licorile și pragurile PV/PM. Butonul Pornit/Oprit din dreapta jos controlează toate licorile selectate și rămâne apăsat când este pornit. Un rând fără selecție este inactiv. Selectează cel puțin o licoare pentru activare. Modificările se salvează automat, inclusiv la închiderea din dreapta sus. Se folosesc doar licorile selectate la pragul stabilit. În timpul vânătorii automate, funcția se suspendă și se aplică regulile de licori ale vânătorii."},
			{"Χρήση δαχτυλιδιού EXP","Χρήση κάπας γενναιότητας",
			"Χρήση συνδυασμού","Επανασύνδεση",
			"Χρήση σφαίρας μεταμόρφωσης","δ",
			"Πάτησε το αντικείμενο στόχο. Πίσω: ακύρωση.",
			"Πάτησε τη θέση προορισμού. Πίσω: ακύρωση.",
			"Πάτησε μια γρήγορη θέση για ανάθεση της ικανότητας.",
			"Πάτησε μια γρήγορη θέση για ανάθεση του συναισθήματος.",
			"Πάτησε μια γρήγορη θέση για ανάθεση του αντικειμένου.",
			"Πάτησε μια κενή θέση για διαίρεση της στοίβας. Πίσω: ακύρωση.",
			"Χώρισε τη στοίβα πριν από την ανταλλαγή.","Πλήθος θέσεων",
			"Μέγεθος κουμπιών","Αυτόματα φίλτρα",
			"Διάλεξε φίλτρα και όρια HP/SP. Το κουμπί Ενεργό/Ανενεργό κάτω δεξιά ελέγχει όλα τα επιλεγμένα φίλτρα μαζί και μένει πατημένο όταν είναι ενεργό. Μια σειρά χωρίς επιλογή παραμένει ανενεργή. Διάλεξε τουλάχιστον ένα φίλτρο για ενεργοποίηση. Οι αλλαγές αποθηκεύονται αυτόματα, ακόμη και όταν κλείνεις από πάνω δεξιά. Χρησιμοποιούνται μόνο τα επιλεγμένα φίλτρα στο καθορισμένο όριο. Στο αυτόματο κυνήγι η βοήθεια παύει και ισχύουν οι κανόνες φίλτρων του κυνηγιού."},
			{"استخدام خاتم الخبرة","استخدام عباءة الشجاعة",
			"استخدام الضربات المتتالية","إعادة الاتصال",
			"استخدام كرة التحول","ث",
			"اضغط على العنصر المستهدف. رجوع: إلغاء.",
			"اضغط على الخانة المستهدفة. رجوع: إلغاء.",
			"اضغط على خانة سريعة لتعيين المهارة.",
			"اضغط على خانة سريعة لتعيين التعبير.",
			"اضغط على خانة سريعة لتعيين العنصر.",
			"اضغط على خانة فارغة لتقسيم الكومة. رجوع: إلغاء.",
			"قسّم الكومة قبل التبادل.","عدد الخانات","حجم الأزرار",
			"الجرعات التلقائية",
			"اختر الجرعات وحدود HP/SP. يتحكم زر التشغيل/الإيقاف أسفل اليمين في جميع الجرعات المختارة، ويظل مضغوطًا عند تشغيله. الصف الذي لا يحتوي على اختيار يبقى غير نشط. اختر جرعة واحدة على الأقل للتشغيل. تُحفظ التغييرات تلقائيًا، بما فيها أحدث الإعدادات عند الإغلاق من أعلى اليمين. تُستخدم الجرعات المختارة فقط عند بلوغ الحد المحدد. تتوقف المساعدة أثناء الصيد التلقائي وتظل قواعد جرعات الصيد سارية."}
	};

	/**
	 * Convenience overload for callers that want the current locale. It passes whatever code
	 * PcGameLocale.language() returns to get(String, int), so the mapping and the English fallback
	 * apply in the same way. The index has to be in the range 0 to 16, just as for the
	 * two-argument form.
	 */
	static String get(int index) {
		// The language is read again on every call and never cached, so a change to the locale
		// shows up on the next lookup. The cost is a scan of at most 13 keys each time.
		return get(PcGameLocale.language(), index);
	}

	/**
	 * Returns TEXT[row][index], where row is the position of the language in LANGS after the code
	 * mapping, or row 1 when nothing matches. The index is not checked, so a negative value or a
	 * value above 16 throws ArrayIndexOutOfBoundsException whatever the language. A null language
	 * matches no key, because each equals call simply returns false, so the English text is
	 * returned. Example: get("cs", 13) turns "cs" into "cz", finds it at position 8, and returns
	 * TEXT[8][13], which is "Počet pozic".
	 */
	static String get(String language, int index) {
		// Map standard language codes to the keys used in LANGS.
		if ("cs".equals(language)) language = "cz";
		// "el" is the standard code for Greek, but this table keys its Greek row as "gr", at
		// position 11. Without this step a Greek locale would fall through to English.
		if ("el".equals(language)) language = "gr";
		// "ar" is mapped to "ae", the key of the Arabic row at position 12. Because the parameter
		// is reassigned, the loop below compares against the table key and never sees the standard
		// code. A caller that already passes "ae", "cz" or "gr" also matches, since those are the
		// stored keys.
		if ("ar".equals(language)) language = "ae";
		// A linear search is used because the table is small and fixed. The first match wins, so a
		// duplicate key in LANGS would make any later row with that key unreachable.
		for (int i = 0; i < LANGS.length; i++) {
			// The row position i found in LANGS is used directly as the row of TEXT. This is why
			// both arrays must keep the same order and length. A key added to LANGS with no
			// matching row would throw ArrayIndexOutOfBoundsException here instead of falling
			// back.
			if (LANGS[i].equals(language)) return TEXT[i][index];
		}
		// Reached for null, unknown or unmapped codes, and it returns the English row. For
		// example, get("ja", 3) matches no key and returns TEXT[1][3], which is "Reconnect". A
		// code such as "tr-TR" also ends here, because matching compares whole strings.
		return TEXT[1][index];
	}
}
