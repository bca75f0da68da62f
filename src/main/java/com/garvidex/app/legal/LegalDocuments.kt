/*
 * Builds the three legal texts the app shows (privacy policy, terms of use and imprint) as
 * LegalDocument values, each an ordered list of LegalSection heading/body pairs. Each document is
 * a computed property, so every read builds a new instance and reads the app name, address block,
 * e-mail, operator name and last-updated text from LegalInfo again, and edits there appear without
 * touching this object. The privacy policy and terms are fixed lists whose section numbers are
 * typed into the heading strings. The imprint is built from a mutable list because it may put a
 * notice section in front. No state is kept between reads, and no call order is needed.
 */
package com.garvidex.app.legal

/**
 * Stateless holder with no stored fields, only getters. Two reads of the same property give
 * different instances, but they still compare equal, because LegalDocument and LegalSection are
 * data classes and equal content means equal objects.
 */
object LegalDocuments {

    /**
     * Privacy policy: a non-null intro followed by thirteen sections. Section 1 embeds the
     * multi-line address block and the contact e-mail, so it changes whenever those LegalInfo
     * values change. All documents share the same lastUpdated text.
     */
    val privacyPolicy: LegalDocument
        get() {
            // Reads the app name once into a local, so every $app template in this document uses
            // that single value instead of calling the LegalInfo getter again for each string.
            val app = LegalInfo.appName
            return LegalDocument(
                title = "Datenschutzerklärung",
                navTitle = "Datenschutz",
                intro = "$app wurde nach dem Grundsatz der Datensparsamkeit entwickelt. " +
                    "Deine Aufnahmen und Standortdaten verbleiben grundsätzlich lokal auf deinem Gerät. " +
                    "Der Anbieter erhebt, speichert oder überträgt keine personenbezogenen Daten von dir " +
                    "und setzt keinerlei Tracking, Werbung oder Analyse-Werkzeuge ein.",
                sections = listOf(
                    LegalSection(
                        heading = "1. Verantwortlicher",
                        body = "Verantwortlich für die Datenverarbeitung im Sinne der Datenschutz-Grundverordnung (DSGVO):\n\n" +
                            "${LegalInfo.addressBlock}\n\n" +
                            "E-Mail: ${LegalInfo.email}",
                    ),
                    LegalSection(
                        heading = "2. Grundsatz: Verarbeitung nur auf dem Gerät",
                        body = "Alle Fotos und Videos, die du mit $app aufnimmst, werden ausschließlich " +
                            "im geschützten, app-internen Speicher deines Geräts abgelegt – nicht automatisch " +
                            "in der Android-Mediathek (Galerie) und nicht auf einem Server des Anbieters. " +
                            "Bei gesperrtem Gerät sind diese Dateien durch die Geräteverschlüsselung von " +
                            "Android geschützt. Optional kannst du in den Einstellungen aktivieren, dass " +
                            "Aufnahmen zusätzlich in der Galerie gesichert werden; diese Funktion ist standardmäßig ausgeschaltet.\n\n" +
                            "Hinweis: Die App schließt app-interne Daten bewusst von der automatischen " +
                            "Android-Sicherung (Backup) aus. Anders als bei einer allgemeinen Konto- oder " +
                            "Cloud-Sicherung werden deine Aufnahmen dadurch NICHT automatisch in ein Google-Konto " +
                            "übertragen – nur die optionale Galerie-Sicherung aus Abschnitt 7 kann das bewirken, " +
                            "und auch die ausschließlich auf deine Veranlassung."
                    ),
                    LegalSection(
                        heading = "3. Welche Daten verarbeitet werden",
                        body = "•  Fotos und Videos samt eingebranntem Stempel " +
                            "(Karte, Adresse, Koordinaten, Genauigkeit, Datum/Uhrzeit; bei Videos Start- und Endzeit).\n" +
                            "•  Standortdaten (GPS-Koordinaten und Genauigkeit) zum Zeitpunkt der Aufnahme.\n" +
                            "•  Die aus den Koordinaten ermittelte Adresse (Land, Bundesland, Stadt, Straße).\n" +
                            "•  Bei Fotos zusätzlich unsichtbare Metadaten in der Bilddatei (EXIF): Koordinaten, " +
                            "Genauigkeit, Adresse und Aufnahmezeit. Diese Einbettung ist standardmäßig " +
                            "eingeschaltet und lässt sich in den Einstellungen unter \u201eStandort in Fotodatei " +
                            "speichern\u201c abschalten. Ist sie eingeschaltet, werden diese Angaben beim " +
                            "Weitergeben der Datei mit übermittelt.\n" +
                            "•  App-Einstellungen wie die von dir hinterlegte Empfänger-E-Mail-Adresse.\n" +
                            "•  In der Pro-Edition zusätzlich: von dir angelegte Kunden-Ordner " +
                            "(Name, eingegebene Adresse, Koordinate, Radius).\n\n" +
                            "Alle diese Daten werden lokal auf dem Gerät gespeichert.",
                    ),
                    LegalSection(
                        heading = "4. Zwecke und Rechtsgrundlagen",
                        body = "Die Standort- und Adressdaten werden verarbeitet, um deine Aufnahmen mit einem " +
                            "Standort-, Adress- und Zeitstempel zu versehen (Dokumentations- und Nachweiszweck). " +
                            "Rechtsgrundlage ist deine Einwilligung durch Erteilung der jeweiligen Android-Berechtigung " +
                            "(Art. 6 Abs. 1 lit. a DSGVO). Du kannst die Berechtigungen jederzeit in den " +
                            "Android-Einstellungen mit Wirkung für die Zukunft widerrufen; die Rechtmäßigkeit " +
                            "der bis dahin erfolgten Verarbeitung bleibt davon unberührt. Ohne Standortberechtigung " +
                            "kann kein Stempel erzeugt werden.",
                    ),
                    LegalSection(
                        heading = "5. Nutzung von Google-Diensten (Standort, Karten & Adresssuche)",
                        body = "Zur Standortbestimmung " +
                            "(Google Play-Dienste für Standort) sowie zur Ermittlung der Adresse aus den " +
                            "Koordinaten (und beim Suchen einer Adresse für einen Kunden-Ordner) werden die " +
                            "betreffenden Koordinaten bzw. Adresseingaben an Google übermittelt und dort " +
                            "verarbeitet. Der Anbieter erhält diese Daten nicht. " +
                            "Empfänger ist Google Ireland Limited, Gordon House, Barrow Street, Dublin 4, " +
                            "Irland, bzw. deren Muttergesellschaft Google LLC, 1600 Amphitheatre Parkway, " +
                            "Mountain View, CA 94043, USA. Soweit dabei Daten in die USA gelangen, stützt " +
                            "Google die Übermittlung auf den Angemessenheitsbeschluss zum EU-U.S. Data Privacy " +
                            "Framework bzw. auf Standardvertragsklauseln (Art. 46 Abs. 2 lit. c DSGVO). " +
                            "Ergänzend gelten die Datenschutzbestimmungen von Google: https://policies.google.com/privacy",
                    ),
                    LegalSection(
                        heading = "6. Berechtigungen",
                        body = "•  Kamera – zum Aufnehmen von Fotos und Videos.\n" +
                            "•  Mikrofon – zur Tonaufnahme bei Videos.\n" +
                            "•  Standort (bei App-Nutzung) – für den Standortstempel.\n" +
                            "•  Galerie/Mediathek – wenn du eine Aufnahme manuell oder über die optionale " +
                            "automatische Sicherung dorthin speicherst oder (Pro) ein Foto bzw. Logo aus " +
                            "der Galerie auswählst.\n\n" +
                            "Die App fordert nur die für die jeweilige Funktion nötigen Berechtigungen an.",
                    ),
                    LegalSection(
                        heading = "7. Weitergabe von Daten",
                        body = "Eine Weitergabe erfolgt ausschließlich durch dich und auf deine Veranlassung – " +
                            "etwa wenn du eine Aufnahme per E-Mail versendest, über die Android-Teilen-Funktion " +
                            "weitergibst oder in die Galerie sicherst. Der Anbieter ist an diesem Vorgang nicht " +
                            "beteiligt und erhält keine Daten. Beim Versand per E-Mail wird die auf dem Gerät " +
                            "eingerichtete Mail-App genutzt; es gelten die Bedingungen des jeweiligen E-Mail-Anbieters. " +
                            "Hast du die optionale Sicherung in die Galerie aktiviert und ist auf deinem Gerät " +
                            "ein Foto-Sicherungsdienst (z. B. Google Fotos, iCloud oder OneDrive) eingerichtet, " +
                            "kann dieser die gesicherten Aufnahmen im Rahmen deiner eigenen Einstellungen in " +
                            "deine Cloud hochladen. Dies geschieht durch den von dir gewählten Dienst, nicht " +
                            "durch die App; der Anbieter erhält dabei keine Daten und es gelten die Bedingungen " +
                            "des jeweiligen Dienstes.",
                    ),
                    LegalSection(
                        heading = "8. Kein Tracking, keine Analyse, keine Konten",
                        body = "$app enthält keine Analyse- oder Tracking-Werkzeuge, keine Werbung und " +
                            "keine Drittanbieter-SDKs. Es ist kein Nutzerkonto erforderlich, und es findet " +
                            "keine Registrierung statt. Der Anbieter betreibt keinen eigenen Server, auf dem " +
                            "deine Daten gespeichert würden. Es findet keine automatisierte Entscheidungsfindung " +
                            "und kein Profiling im Sinne von Art. 22 DSGVO statt.",
                    ),
                    LegalSection(
                        heading = "9. Speicherdauer und Löschung",
                        body = "Deine Aufnahmen und die zugehörigen Daten bleiben gespeichert, bis du sie in " +
                            "der App löschst oder die App vom Gerät entfernst. Beim Löschen einer Aufnahme " +
                            "werden Bild-/Videodatei, Vorschaubild und zugehörige Metadaten entfernt. " +
                            "Beim Deinstallieren der App werden alle app-internen Daten durch Android gelöscht.",
                    ),
                    LegalSection(
                        heading = "10. Deine Rechte",
                        body = "Dir stehen nach der DSGVO die Rechte auf Auskunft, Berichtigung, Löschung, " +
                            "Einschränkung der Verarbeitung, Datenübertragbarkeit und Widerspruch zu. " +
                            "Da sämtliche Daten ausschließlich lokal auf deinem Gerät liegen und der Anbieter " +
                            "keinen Zugriff darauf hat, kannst du diese Rechte unmittelbar selbst ausüben – " +
                            "insbesondere Aufnahmen jederzeit in der App löschen. Dir steht zudem ein " +
                            "Beschwerderecht bei einer Datenschutz-Aufsichtsbehörde zu. Die für den Anbieter " +
                            "zuständige Aufsichtsbehörde ist die Landesbeauftragte für den Datenschutz " +
                            "Niedersachsen, Prinzenstraße 5, 30159 Hannover.",
                    ),
                    LegalSection(
                        heading = "11. Verantwortung für Aufnahmen",
                        body = "Du bist als Nutzer selbst dafür verantwortlich, dass deine Aufnahmen " +
                            "rechtmäßig erfolgen. Beim Fotografieren oder Filmen von Personen, fremdem " +
                            "Eigentum oder nicht öffentlich zugänglichen Bereichen sind insbesondere das " +
                            "Persönlichkeitsrecht, das Recht am eigenen Bild sowie das Datenschutz- und " +
                            "Hausrecht zu beachten.",
                    ),
                    LegalSection(
                        heading = "12. Kinder",
                        body = "Die App richtet sich an berufliche und private Nutzer und ist nicht für " +
                            "Kinder bestimmt.",
                    ),
                    LegalSection(
                        heading = "13. Änderungen dieser Datenschutzerklärung",
                        body = "Diese Datenschutzerklärung kann angepasst werden, wenn sich Funktionen der " +
                            "App oder rechtliche Vorgaben ändern. Es gilt jeweils die in der App hinterlegte, " +
                            "aktuelle Fassung (siehe Stand-Datum).",
                    ),
                ),
                lastUpdated = LegalInfo.lastUpdated,
            )
        }

    /**
     * Terms of use: a non-null intro and nine numbered sections. Apart from the app name in the
     * intro and the shared lastUpdated text, no LegalInfo values are used, so changes to the
     * address or e-mail do not affect this document.
     */
    val termsOfUse: LegalDocument
        get() {
            // Same single read of the app name as in the privacy policy. Here it is used only in
            // the intro sentence.
            val app = LegalInfo.appName
            // The headings again carry their own numbers ("1." to "9."), so renumber by hand if
            // you change the list. The text is fixed: nothing in this code depends on the edition,
            // and the Pro features are only named in the prose of section 1. The same document is
            // therefore shown whatever edition is running.
            return LegalDocument(
                title = "Nutzungsbedingungen",
                navTitle = "Nutzung",
                intro = "Diese Nutzungsbedingungen regeln die Nutzung der App $app. " +
                    "Mit der Installation und Nutzung der App erklärst du dich mit diesen Bedingungen einverstanden.",
                sections = listOf(
                    LegalSection(
                        heading = "1. Leistungsbeschreibung",
                        body = "Die App nimmt Fotos und – in der Pro-Edition – Videos auf und versieht sie mit " +
                            "einem sichtbaren Stempel aus Kartenvorschau, Adresse, Koordinaten samt Genauigkeit " +
                            "sowie Datum und Uhrzeit (bei Videos Start- und Endzeit; der Stempel zeigt den " +
                            "Standort zu Beginn der Aufnahme). Die Aufnahmen werden app-intern gespeichert und " +
                            "können vom Nutzer exportiert werden. Die Pro-Edition bietet zusätzliche Funktionen " +
                            "wie eigenes Firmenlogo, Stempel-Vorlagen, nachträgliches Stempeln importierter " +
                            "Fotos, Kunden-Ordner mit Orts-Automatik sowie PDF- und CSV-Export.",
                    ),
                    LegalSection(
                        heading = "2. Nutzungsrecht",
                        body = "Der Anbieter räumt dir ein einfaches, nicht ausschließliches, nicht übertragbares " +
                            "Recht zur Nutzung der App auf den von dir genutzten Android-Geräten im Rahmen der " +
                            "geltenden Nutzungsbedingungen des jeweiligen App-Stores (z. B. Google Play) ein.",
                    ),
                    LegalSection(
                        heading = "3. Pflichten des Nutzers",
                        body = "Du verpflichtest dich, die App nur im Rahmen der geltenden Gesetze zu nutzen. " +
                            "Du bist allein verantwortlich für die von dir erstellten Inhalte und deren " +
                            "rechtmäßige Verwendung. Insbesondere ist sicherzustellen, dass durch deine " +
                            "Aufnahmen keine Rechte Dritter verletzt werden (z. B. Persönlichkeitsrechte, " +
                            "Recht am eigenen Bild, Urheber- oder Hausrecht).",
                    ),
                    LegalSection(
                        heading = "4. Genauigkeit / kein amtlicher Nachweis",
                        body = "Standort, Adresse und Uhrzeit werden über die Dienste des Geräts und von Google " +
                            "ermittelt und können ungenau, verzögert oder im Einzelfall nicht verfügbar sein. " +
                            "Die von der App erzeugten Stempel sind ein technisches Hilfsmittel zur Dokumentation " +
                            "und stellen keinen amtlichen oder rechtsverbindlichen Nachweis dar. Eine bestimmte " +
                            "Eignung, insbesondere die Verwertbarkeit als Beweismittel, wird nicht zugesichert.",
                    ),
                    LegalSection(
                        heading = "5. Datensicherung",
                        body = "Aufnahmen werden ausschließlich lokal auf deinem Gerät gespeichert. Bei Verlust, " +
                            "Defekt oder Zurücksetzen des Geräts sowie beim Deinstallieren der App können diese " +
                            "Daten unwiederbringlich verloren gehen. Es liegt in deiner Verantwortung, wichtige " +
                            "Aufnahmen rechtzeitig zu exportieren bzw. zu sichern.",
                    ),
                    LegalSection(
                        heading = "6. Haftung",
                        body = "Der Anbieter haftet unbeschränkt bei Vorsatz und grober Fahrlässigkeit sowie nach " +
                            "dem Produkthaftungsgesetz. Bei einfacher Fahrlässigkeit haftet der Anbieter nur bei " +
                            "Verletzung einer wesentlichen Vertragspflicht (Kardinalpflicht) und begrenzt auf den " +
                            "vorhersehbaren, vertragstypischen Schaden. Im Übrigen ist die Haftung ausgeschlossen. " +
                            "Die Haftung für den Verlust von Daten ist auf den typischen Wiederherstellungsaufwand " +
                            "beschränkt, der bei ordnungsgemäßer und regelmäßiger Datensicherung eingetreten wäre. " +
                            "Die gesetzlichen Gewährleistungsrechte für digitale Produkte (§§ 327 ff. BGB) bleiben unberührt.",
                    ),
                    LegalSection(
                        heading = "7. Verfügbarkeit und Änderungen",
                        body = "Die App wird fortlaufend weiterentwickelt. Funktionen können sich ändern, ergänzt " +
                            "oder eingestellt werden. Befindet sich die App in einer Test- oder Beta-Phase, " +
                            "können einzelne Funktionen noch nicht endgültig sein.",
                    ),
                    LegalSection(
                        heading = "8. Anwendbares Recht",
                        body = "Es gilt das Recht der Bundesrepublik Deutschland unter Ausschluss des UN-Kaufrechts. " +
                            "Zwingende verbraucherschützende Vorschriften des Staates deines gewöhnlichen Aufenthalts bleiben unberührt.",
                    ),
                    LegalSection(
                        heading = "9. Salvatorische Klausel",
                        body = "Sollten einzelne Bestimmungen dieser Nutzungsbedingungen unwirksam sein oder werden, " +
                            "bleibt die Wirksamkeit der übrigen Bestimmungen unberührt.",
                    ),
                ),
                lastUpdated = LegalInfo.lastUpdated,
            )
        }

    /**
     * Imprint: unlike the other two documents, its headings have no numbers, and its sections use
     * the positional (heading, body) constructor. It draws the address block, e-mail and operator
     * name from LegalInfo. Its navTitle is the same as its title, while the other documents use
     * shorter navigation labels.
     */
    val imprint: LegalDocument
        get() {
            // A mutable list is used so the conditional step below can insert into it. The base
            // order is provider address, contact, person responsible, then the consumer dispute
            // statement. This gives four sections when no notice is added.
            val sections = mutableListOf(
                LegalSection("Anbieter", LegalInfo.addressBlock),
                LegalSection("Kontakt", "E-Mail: ${LegalInfo.email}"),
                LegalSection("Verantwortlich für den Inhalt", LegalInfo.operatorName),
                LegalSection(
                    "Verbraucherstreitbeilegung",
                    "Der Anbieter ist nicht verpflichtet und nicht bereit, an einem " +
                        "Streitbeilegungsverfahren vor einer Verbraucherschlichtungsstelle teilzunehmen.",
                ),
            )
            // addressIsPlaceholder is true when either the street or the postal/city line contains
            // "[". The country and operator name are not checked. For example, a street of
            // "[Straße]" makes it true and the imprint gets five sections. If neither line
            // contains a bracket, the imprint keeps its four base sections and this notice never
            // appears.
            if (LegalInfo.addressIsPlaceholder) {
                sections.add(
                    0,
                    LegalSection(
                        "\u26a0\ufe0f Hinweis (nur Entwicklung/Beta)",
                        "Die Anbieteranschrift ist noch nicht hinterlegt. Vor Veröffentlichung im " +
                            "Play Store muss hier eine ladungsfähige Anschrift eingetragen werden (§ 5 DDG).",
                    ),
                )
            }
            // Passes the possibly extended list as the document's sections. The intro names the
            // legal basis for the imprint, and lastUpdated uses the same shared value as the other
            // two documents.
            return LegalDocument(
                title = "Impressum",
                navTitle = "Impressum",
                intro = "Angaben gemäß § 5 Digitale-Dienste-Gesetz (DDG).",
                sections = sections,
                lastUpdated = LegalInfo.lastUpdated,
            )
        }
}
