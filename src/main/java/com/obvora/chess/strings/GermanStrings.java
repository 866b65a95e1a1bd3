package com.obvora.chess.strings;

public class GermanStrings extends LocalizedStrings {
    public String start() {
        return "Start";
    }
    public String menu() {
        return "Menü";
    }
    public String ok() {
        return "Ok";
    }
    public String cancel() {
        return "Abbrechen";
    }
    public String close() {
        return "Schließen";
    }
    public String back() {
        return "Zurück";
    }
    public String quit() {
        return "Beenden";
    }
    public String help() {
        return "Hilfe";
    }
    public String about() {
        return "Über";
    }
    public String save() {
        return "Speichern";
    }
    public String restart() {
        return "Neustart";
    }
    public String yes() {
        return "Ja";
    }
    public String no() {
        return "Nein";
    }
    public String draw() {
        return "Remis";
    }
    public String resign() {
        return "Aufgeben";
    }
    public String accept() {
        return "Akzeptieren";
    }
    public String decline() {
        return "Ablehnen";
    }
    public String search() {
        return "Suchen";
    }
    public String join() {
        return "Mitspielen";
    }
    public String reply() {
        return "Antworten";
    }
    public String send() {
        return "Senden";
    }
    public String takeBack() {
        return "Take back";
    }
    public String promote() {
        return "Promote";
    }
    public String abort() {
        return "Abort";
    }
    public String adjourn() {
        return "Adjourn";
    }
    public String leave() {
        return "Verlassen";
    }
    public String logout() {
        return "Abmelden";
    }
    public String register() {
        return "Registrieren";
    }
    public String next() {
        return "Weiter";
    }
    public String message() {
        return "Nachricht";
    }
    public String options() {
        return "Optionen";
    }
    public String statistics() {
        return "Statistik";
    }
    public String language() {
        return "Sprache";
    }
    public String on() {
        return "An";
    }
    public String off() {
        return "Aus";
    }
    public String auto() {
        return "Autom.";
    }
    public String animate() {
        return "Animieren";
    }
    public String sound() {
        return "Ton";
    }
    public String volume() {
        return "Lautstärke";
    }
    public String vibration() {
        return "Vibration";
    }
    public String level() {
        return "Level";
    }
    public String anonymousName() {
        return "Keinname";
    }
    public String userLabel() {
        return "Benutzer   ";
    }
    public String password() {
        return "Passwort";
    }
    public String game() {
        return "Spiel";
    }
    public String twoPlayers() {
        return "2 Spieler";
    }
    public String computer() {
        return "Computer";
    }
    public String online() {
        return "Online";
    }
    public String color() {
        return "Farbe";
    }
    public String white() {
        return "Weiß";
    }
    public String black() {
        return "Schwarz";
    }
    public String pieceSet() {
        return "Piece Set";
    }
    public String defaultSet() {
        return "Default";
    }
    public String queen() {
        return "Queen";
    }
    public String rook() {
        return "Rook";
    }
    public String bishop() {
        return "Bishop";
    }
    public String knight() {
        return "Knight";
    }
    public String findOpponent() {
        return "Finde einen Gegner";
    }
    public String time() {
        return "Zeit";
    }
    public String increment() {
        return "Zuschlag";
    }
    public String surcharge() {
        return "Zuschlag";
    }
    public String minutes() {
        return "\u0001 Min.";
    }
    public String seconds() {
        return "\u0001 Sek.";
    }
    public String minuteUnit() {
        return "m";
    }
    public String secondUnit() {
        return "s";
    }
    public String rated() {
        return "Bewertet";
    }
    public String ratedEnglish() {
        return "Rated";
    }
    public String unrated() {
        return "Unrated";
    }
    public String levelLabel() {
        return "Level";
    }
    public String users() {
        return "Benutzer";
    }
    public String players() {
        return "Spieler";
    }
    public String wins() {
        return "Siege";
    }
    public String losses() {
        return "Niederlagen";
    }
    public String draws() {
        return "Uneintschieden";
    }
    public String lightning() {
        return "Lightning";
    }
    public String blitz() {
        return "Blitz";
    }
    public String standard() {
        return "Standard";
    }
    public String chat() {
        return "Chat";
    }
    public String onLabel() {
        return "An";
    }
    public String helpText() {
    	return "* Um ein neues Spiel zu starten, drücke 'Start';\n* Um einen Zug zu machen, bewege den Cursor zunächst mit Hilfe der Pfeiltasten auf die gewünschte Figur und drücke 'Feuer', um sie zu selektieren. Gehe dann auf die gewünschete Position und drücke nochmals 'Feuer';\n* Drücke '1' zum rückgängig machen;\n* Drücke '3' zur Wiederholung;\n* Um aufzugeben, drücke 'Menü' und wähle 'Aufgeben';\n* Um die Einstellungen zu ändern, drücke 'Menü' und wähle 'Optionen'. Benutze die linke und rechte Pfeiltaste um die Einstellungen zu ändern. Einige Einstellungen können während eines Spiels nicht geändert werden.";
    }
    
    private final String[] unfinishedGameLines = {
    	"Das letzte Spiel", 
    	"wurde nicht beendet.", 
    	"Fortfahren?"
    };
    private final String[] checkLines = {
    	"Schach!"
    };
    private final String[] checkmateLines = {
    	"Schachmatt!", 
    	"/1 gewinnt."
    };
    private final String[] fiftyMoveLines = {
    	"Remis gemäß",
    	"der 50-Züge-Regel."
    };
    private final String[] timeoutDrawLines = {
    	"Remis aufgrund von", 
    	"Zeitüberschreitung."
    };
    private final String[] playerTimeoutLines = {
    	"/1", 
    	"überschreitet",
    	"Bedenkzeit."
    };
    private final String[] repetitionLines = {
    	"Remis wegen",
    	"Stellungswiederholung."
    };
    private final String[] stalemateLines = {
    	"Zugunfähig!"
    };
    private final String[] insufficientMaterialLines = {
    	"Remis wegen",
    	"fehlendem Material."
    };
    private final String[] resignConfirmLines = {
    	"Aufgeben?"
    };
    private final String[] drawOfferLines = {
    	"Möchtest Du ein", 
    	"Remis anbieten?" 
    };
    private final String[] mutualDrawLines = {
    	"Remis in", 
    	"beiderseitigem", 
    	"Einverständnis."
    };
    private final String[] abortedLines = {
    	"Game aborted by", 
    	"mutual agreement."
    };
    private final String[] adjournedLines = {
    	"Game adjourned by", 
    	"mutual agreement." 
    };
    private final String[] resignedLines = {
    	"/1 gibt auf.",
    	"/2 gewinnt",
    	"das Spiel."
    };
    private final String[] aboutLines = {
    	"Chess Lite", 
    	"ver. 2.3.3", 
    	"© 2007-2010", 
    	"Examplesoft, LLC", 
    	"Alle Rechte", 
    	"vorbehalten.", 
    	"http://www.examplesoft.example" 
    };
    
    private final String optionsChangedMessage = "The changed options are incompatible with the current game. Would you like to resign and save the changes?";
    
    private final String[] resetStatsLines = {
        	"Would you like", "to reset", "the statistics?"
    };
    
    private static final String[] connectingLines = {
    	"Mit FICS verbinden..."
    };
    private static final String[] loginLines = {
    	"Benutzername", 
    	"und Passwort", 
    	"werden überprüft..."
    };
    private static final String invalidLoginMessage =
    	"Benutzername oder Passwort ist ungültig! Um online spielen zu können, " +
    	"wähle 'Optionen', um deine Einstellungen zu verändern oder wähle " +
    	"'Registrieren', um einen neuen Benutzer anzulegen. Wenn du als Gast " +
    	"spielen möchtest, gibt einfach keinen Benutzernamen an.";

    	
    private static final String ficsAccountMessage =
    	"Um einen neuen FICS Account anzulegen, besuche bitte www.freechess.org"; 
    
    private static final String[] noNetworkLines = {
    	"Chess konnte",
    	"keine Verbindung",
    	"zum Internet herstellen.",
    	"Bitte überprüfe Deine",
    	"Netzwerkeinstellungen."
    };
    private static final String[] noConnectionLines = {
    	"Keine Verbindung!"
    };
    private static final String[] connectFailedLines = {
    	"Verbindung", 
    	"fehlgeschlagen!"
    };
    
    
    private static final String guestMessage =
    	"Du hast Dich als Gast eingeloggt. Daher kannst Du ausschliesslich unbewertete Spiele spielen. Dein vorläufiger Benutzername lautet \u0001. " +
    	"Zur Registrierung besuche http://www.examplesoft.example";
    
	private final String[] waitingOpponentLines = {
        "Auf Gegner ", "warten..."
    };
    private final String[] joiningLines = {
        "\u0001 ", "nimmt teil..."
    };
    private final String[] previousGameLines = {
        "Ein vorheriges Spiel", 
        "mit \u0001", 
        "fortsetzen..."
    };
    private final String[] inviteLines = {
        "Einladung", 
        "von \u0001", 
        "ein vorheriges", 
        "Spiel fortzusetzen.", 
        "Akzeptieren?"
    };
    private final String[] unavailableLines = {
        "\u0001 ist",
        "nicht mehr",
        "verfügbar."
    };
    private final String[] challengeLines = {
        "Herausforderung von", 
        "\u0001 (\u0002)", 
        "Zeit: \u0003", 
        "Zuschlag: \u0004", 
        "Farbe: \u0005", 
        "\u0006 \u0007", 
        "Akzeptieren?"
    };
    private final String[] declineOfferLines = {
    	"\u0001 lehnt",
    	"das Angebot ab."
    };
    private final String[] drawOfferedLines = {
    	"\u0001 bietet",
    	"ein Remis an.",
    	"Akzeptieren?"
    };
    private final String[] drawDeclinedLines = {
        "\u0001 lehnt", 
        "ein Remis ab.", 
        "Das Spiel", 
        "geht weiter."
    };
    private final String[] takeBackQuestionLines = {
        "Would you like",
        "to take back",
        "\u0001 half move(s)?"
    };
    private final String[] takeBackRequestLines = {
        "\u0001 would",
        "like to take back",
        "\u0002 half move(s).",
        "Will you accept?"
    };
    private final String[] takeBackDeclinedLines = {
       "\u0001 declined",
       "the takeback request.",
       "The game continues."
    };
    private final String[] abortRequestLines = {
       "\u0001 would",
       "like to abort",
       "the game.",
       "Will you accept?"
    };
    private final String[] abortDeclinedLines = {
       "\u0001 declined",
       "the abort request.",
       "The game continues."
    };
    private final String[] adjournRequestLines = {
       "\u0001 would",
       "like to adjourn",
       "the game.",
       "Will you accept?"
    };
    private final String[] adjournDeclinedLines = {
       "\u0001 declined",
       "the adjourn request.",
       "The game continues."
    };
    private final String[] leftGameSavedLines = {
    	"\u0001 hat",
    	"das Spiel verlassen.",
    	"Spielstand wurde",
    	"gesichert."
    };
    private final String[] leftGameLines = {
        "\u0001 hat",
        "das Spiel verlassen."
    };
    public String[] aboutLines() {
        return aboutLines;
    }
    public String[] unfinishedGameLinesOf() {
        return unfinishedGameLines;
    }
    public String[] checkLinesOf() {
        return checkLines;
    }
    public String[] checkmateLinesOf() {
        return checkmateLines;
    }
    public String[] fiftyMoveLinesOf() {
        return fiftyMoveLines;
    }
    public String[] repetitionLinesOf() {
        return repetitionLines;
    }
    public String[] stalemateLinesOf() {
        return stalemateLines;
    }
    public String[] playerTimeoutLinesOf() {
        return playerTimeoutLines;
    }
    public String[] timeoutDrawLinesOf() {
        return timeoutDrawLines;
    }
    public String[] insufficientMaterialLinesOf() {
        return insufficientMaterialLines;
    }
    public String[] resignConfirmLinesOf() {
        return resignConfirmLines;
    }
    public String[] drawOfferLinesOf() {
        return drawOfferLines;
    }
    public String[] mutualDrawLinesOf() {
        return mutualDrawLines;
    }
    public String[] abortedLinesOf() {
        return abortedLines;
    }
    public String[] adjournedLinesOf() {
        return adjournedLines;
    }
    public String[] resignedLinesOf() {
        return resignedLines;
    }
    public String optionsChangedText() {
        return optionsChangedMessage;
    }
    public String[] resetStatsLinesOf() {
        return resetStatsLines;
    }
    public String[] connectingLinesOf() {
        return connectingLines;
    }
    public String[] loginLinesOf() {
        return loginLines;
    }
    public String invalidLoginText() {
        return invalidLoginMessage;
    }
    public String ficsAccountText() {
        return ficsAccountMessage;
    }
    public String guestText() {
        return guestMessage;
    }
    public String[] noConnectionLinesOf() {
        return noConnectionLines;
    }
    public String[] connectFailedLinesOf() {
        return connectFailedLines;
    }
    public String[] noNetworkLinesOf() {
        return noNetworkLines;
    }
    public String[] waitingOpponentLinesOf() {
        return waitingOpponentLines;
    }
    public String[] joiningLinesOf() {
        return joiningLines;
    }
    public String[] previousGameLinesOf() {
        return previousGameLines;
    }
    public String[] inviteLinesOf() {
        return inviteLines;
    }
    public String[] unavailableLinesOf() {
        return unavailableLines;
    }
    public String[] challengeLinesOf() {
        return challengeLines;
    }
    public String[] declineOfferLinesOf() {
        return declineOfferLines;
    }
    public String[] drawOfferedLinesOf() {
        return drawOfferedLines;
    }
    public String[] drawDeclinedLinesOf() {
        return drawDeclinedLines;
    }
    public String[] takeBackQuestionLinesOf() {
        return takeBackQuestionLines;
    }
    public String[] takeBackRequestLinesOf() {
        return takeBackRequestLines;
    }
    public String[] takeBackDeclinedLinesOf() {
       return takeBackDeclinedLines;
    }
    public String[] abortRequestLinesOf() {
        return abortRequestLines;
     }
    public String[] abortDeclinedLinesOf() {
        return abortDeclinedLines;
     }
    public String[] adjournRequestLinesOf() {
        return adjournRequestLines;
     }
    public String[] adjournDeclinedLinesOf() {
        return adjournDeclinedLines;
     }
    public String[] leftGameLinesFor(boolean saved) {
        return saved ? leftGameSavedLines : leftGameLines;
    }
    public String eulaText() {
        return "End-User License Agreement\n" +
			"\n" +
			"AGREEMENT: This End-User License Agreement (\"EULA\") is a legal agreement between you and Examplesoft LLC (\"Examplesoft\") regarding this software or any updates thereof, which may include computer software and documentation (collectively \"Software\"). You accept the terms of this EULA by either clicking the \"Accept\" button, or by actually using the Software.\n" +
			"GRANT OF LICENSE: Examplesoft grants you a limited, personal, non-exclusive, non-transferable, license to install and use the Software on your mobile device.\n" +
			"OWNERSHIP: This Software is owned by Examplesoft and is protected by copyright laws and international copyright treaties. Examplesoft retains ownership of the Software including copyright and all other intellectual property rights.\n" +
			"RESTRICTIONS: You may not copy, rent, transfer or lease the Software. You may not reverse engineer, decompile, disassemble, or translate the Software. You may not create derivative works based on the Software.\n" +
			"ONLINE GAMING: The online gaming feature of the Software relies on external services accessed over the network and provided at no charge by Examplesoft and other parties. Examplesoft assumes no responsibility for the availability of the online services and reserves the rights to make any changes to its service at any time, including the right to permanently discontinue the service. You may not use the Software in any way that could damage or impair the networks and services connected to the Software. You may not use the Software in any way that could adversely interfere with any other party's use of the Software. Examplesoft is not responsible for any communication fees you may be charged as a result of your use of the Software.\n" +
			"PRIVACY: Your online username and password are stored locally, on your mobile device and used for the sole purpose of authenticating with the online service. Your password, as well as any message you send or receive using the Software, may be transmitted over the network in clear text. Your password is not stored permanently on Examplesoft's servers and cannot be accessed by Examplesoft under normal operating conditions. In order to continually improve its service and provide customer support, Examplesoft may collect usage statistics or log online activity.\n" +
			"DISCLAIMER OF WARRANTY: YOU EXPRESSLY ACKNOWLEDGE AND AGREE THAT YOUR USE OF THE EXAMPLESOFT SOFTWARE AND SERVICES IS AT YOUR OWN RISK AND THAT THE SOFTWARE AND SERVICES ARE PROVIDED \"AS IS\" AND \"AS AVAILABLE\" WITHOUT WARRANTY OF ANY KIND, EITHER EXPRESS OR IMPLIED, INCLUDING, BUT NOT LIMITED TO, THE WARRANTIES OF NON-INFRINGEMENT, MERCHANTABILITY, AND FITNESS FOR A PARTICULAR PURPOSE.\n" +
			"LIMITATION OF LIABILITY: TO THE MAXIMUM EXTENT NOT PROHIBITED BY LAW, IN NO EVENT SHALL EXAMPLESOFT OR ITS CHANNEL PARTNERS AND ASSOCIATED SERVICE PROVIDERS BE LIABLE FOR ANY SPECIAL, CONSEQUENTIAL, INDIRECT, INCIDENTAL OR OTHER DAMAGES, OR LOSS OF DATA ARISING OUT OF, OR RELATED TO, INCLUDING WITHOUT LIMITATION, THE SALE, DISTRIBUTION OR USE THEREOF, OR THE PERFORMANCE OR NON-PERFORMANCE OF THE EXAMPLESOFT SOFTWARE AND SERVICES.\n" +
			"ENTIRE AGREEMENT: This EULA constitutes the entire agreement between you and Examplesoft regarding the Software and its use. If any provision of the EULA is found to be invalid or unenforceable, it will be removed from the agreement without affecting the remaining provisions of the EULA.\n" +
			"GOVERNING LAW: This EULA shall be governed by the laws of the State of Washington. You and Examplesoft agree to submit to the exclusive jurisdiction of the courts of King County, Washington to resolve any legal matter arising from this EULA.\n" +
			"CONTACT: Should you have any questions concerning this EULA or the Software, contact Examplesoft at support@examplesoft.example";
	}
	public String computerLevelText() {
		return "Computer level höher als 1 sind nicht erreichbar bei Chess Lite. Für mehr Information bitte besuchen Sie http://www.examplesoft.example";
	}
}
