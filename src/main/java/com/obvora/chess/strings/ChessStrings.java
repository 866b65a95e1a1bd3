package com.obvora.chess.strings;

/*******************************************************************************
 * Generic localized strings for chess games.
 ******************************************************************************/

public class ChessStrings extends LocalizedStrings {
  // Generic text
  /** Warning prompt displayed when the saved game is unfinished. */
  private final String[] resumeGamePrompt = { 
    "Last game has", "not finished.", "Continue?"
  };
  /** Message displayed when a player is in check. */
  private final String[] checkMessage = { "Check!" };
  /** Message displayed when a player is checkmated. */
  private final String[] checkmateMessage = { "Checkmate!", "/1 wins."
  };
  /** Message displayed when the draw by 50 moves rule is declared. */
  private final String[] drawFiftyMovesMessage = { "Draw due to the",
      "50 moves rule!"
  };
  /** Message displayed when both players run out of time at once. */
  private final String[] drawOutOfTimeMessage = { "Draw due to", "both players",
      "running out of time!"
  };
  /** Message displayed when a player runs out of time. */
  private final String[] forfeitMessage = { "/1", "forfeits on time!"
  };
  /** Message displayed when the draw by repetition is declared. */
  private final String[] drawRepetitionMessage = { "Draw due to", "repetition!"
  };
  /** Message displayed when the game ends in stalemate. */
  private final String[] stalemateMessage = { "Stalemate!"
  };
  /** Message displayed when the draw by insufficient material is declared. */
  private final String[] drawInsufficientMessage = {
    "Draw due to ", "insufficient material!"
  };
  /** Confirmation prompt displayed when the player chooses to resign. */
  private final String[] resignPrompt = { "Would you like", "to resign?"
  };
  /** Confirmation prompt displayed when the player chooses to offer a draw. */
  private final String[] drawOfferPrompt = { "Would you like", "to offer a draw?"
  };
  /** Message displayed when a mutual draw agreement is reached. */
  private final String[] gameDrawnMessage = { "Game drawn by", "mutual agreement."
  };
  /** Message displayed when a mutual abort agreement is reached. */
  private final String[] gameAbortedMessage = { "Game aborted by", "mutual agreement."
  };
  /** Message displayed when a mutual adjournment agreement is reached. */
  private final String[] adjournedMessage = { "Game adjourned by", "mutual agreement."
  };
  /** Message displayed when a player resigns. */
  private final String[] resignedMessage = { "/1 resigned!", "/2 wins."
  };
  /** Text of the 'About Chess' message box*/
  private final String[] aboutLines = {
    "Chess Lite",
    "ver. 2.3.3",
    "© 2007-2010",
    "Sample Games, LLC",
    "All rights reserved.",
    "http://www.samplegames.example"
  };
  /** Text message displayed when the changed game options conflict with the current state of the game. */
  private final String optionsIncompatibleMessage =
    "The changed options are incompatible with the current game. Would you like to resign and save the changes?";
  /** Confirmation prompt displayed before resetting the player's game statistics */
  private final String[] resetStatsPrompt = {
    "Would you like", "to reset", "the statistics?"
  };

  // Network text
  /** Prompt displayed while the player is connecting to an online server */
  private static final String[] connectingMessage = { "Connecting", "to FICS..."
  };
  /** Prompt displayed while the player is trying to authenticate with an online server */
  private static final String[] verifyingMessage = { "Verifying", "username and", "password..."
  };
  /** Error message displayed when the player is trying to sign in with invalid credentials */
  private static final String invalidCredentialsMessage =
    "Username or password is invalid! To play online go to 'Options' to correct your account settings or select " +
    "'Register' to create a new account. To login as 'Guest' leave the username field blank.";
  /** Instruction to register an account with FICS */
  private static final String registerFicsMessage =
    "To create a new FICS account please go to www.freechess.org";
  /** Error message displayed when there is no access to an online server */
  private static final String[] noNetworkMessage = { 
    "Chess cannot", "access the internet.", "Please check network", "permissions."
  };
  /** Error message displayed when the player is disconnected from an online server */
  private static final String[] connectionLostMessage = { "Connection", "lost!" };
  /** Error message displayed when the player cannot connect with an online server */
  private static final String[] connectionFailedMessage = { "Connection", "failed!" };
  /** Informational message displayed when the player logs in as guest */
  private static final String guestLoginMessage =
    "You have logged in as guest, therefore you can only play unrated games. Your temporary user name is \u0001. " +
    "To register with FICS please go to www.freechess.org";

  /** Message displayed while waiting for an opponent */
  private final String[] waitingForOpponentMessage = { "Waiting for",  "an opponent..." };
  /** Message displayed while the player joins an online game */
  private final String[] joiningMessage = { "Joining", "\u0001..." };
  /** Message displayed while the player resumes a previously saved online game */
  private final String[] resumingGameMessage = { "Resuming an", "old game with", "\u0001..." };
  /** Prompt displayed when a remote player invites to resume a previously saved online game */
  private final String[] resumeInviteMessage = { "\u0001 invites", "you to resume", "an old game.", "Will you accept?"
  };
  /** Message displayed when the remote player became unavailable */
  private final String[] opponentUnavailableMessage = { "\u0001 is", "no longer", "available." };
  /** Message displayed when the player receives a new challenge */
  private final String[] challengeMessage = { 
    "Challenge by", "\u0001 (\u0002)", "Time: \u0003", "Increment: \u0004", "Color: \u0005", "\u0006 \u0007", "Will you accept?"
  };
  /** Message displayed when the remote player declines the player's game offer */
  private final String[] offerDeclinedMessage = { "\u0001 declined", "your game offer." };
  /** Message displayed when the remote player offers a draw */
  private final String[] drawOfferMessage = { "\u0001 offers", "a draw.", "Will you accept?" };
  /** Message displayed when the remote player declines the player's draw offer */
  private final String[] drawDeclinedMessage = { "\u0001 declined", "your draw offer.", "The game continues." };
  /** Message displayed when the player tries to take back an online move */
  private final String[] takebackRequestMessage = { "Would you like", "to take back", "\u0001 half move(s)?" };
  /** Message displayed when the remote player offers to take back a move */
  private final String[] takebackOfferMessage = { "\u0001 would", "like to take back", "\u0002 half move(s).", "Will you accept?" };
  /** Message displayed when the remote player declines the player's takeback request */
  private final String[] takebackDeclinedMessage = { "\u0001 declined", "the takeback request.", "The game continues." };
  /** Message displayed when the remote player sends an abort request */
  private final String[] abortRequestMessage = { "\u0001 would", "like to abort", "the game.", "Will you accept?" };
  /** Message displayed when the remote player declines the player's abort request */
  private final String[] abortDeclinedMessage = { "\u0001 declined", "the abort request.", "The game continues." };
  /** Message displayed when the remote player sends an adjourn request */
  private final String[] adjournRequestMessage = { "\u0001 would", "like to adjourn", "the game.", "Will you accept?" };
  /** Message displayed when the remote player declines the player's adjourn request */
  private final String[] adjournDeclinedMessage = { "\u0001 declined", "the adjourn request.", "The game continues." };
  /** Message displayed when the remote player leaves the game and the game has been saved */
  private final String[] leftGameSavedMessage = { "\u0001 has left", "the game.", "The game has", "been saved."
  };
  /** Message displayed when the remote player leaves the game */
  private final String[] leftGameMessage = { "\u0001 has left", "the game."
  };

  // Implementation

  public String start() {
    return "Start";
  }

  public String menu() {
    return "Menu";
  }

  public String ok() {
    return "OK";
  }

  public String cancel() {
    return "Cancel";
  }

  public String close() {
    return "Close";
  }

  public String back() {
    return "Back";
  }

  public String quit() {
    return "Exit";
  }

  public String help() {
    return "Help";
  }

  public String about() {
    return "About";
  }

  public String save() {
    return "Save";
  }

  public String restart() {
    return "Reset";
  }

  public String yes() {
    return "Yes";
  }

  public String no() {
    return "No";
  }

  public String draw() {
    return "Draw";
  }

  public String resign() {
    return "Resign";
  }

  public String accept() {
    return "Accept";
  }

  public String decline() {
    return "Decline";
  }

  public String search() {
    return "Seek";
  }

  public String join() {
    return "Join";
  }

  public String reply() {
    return "Reply";
  }

  public String send() {
    return "Send";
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
    return "Leave";
  }

  public String logout() {
    return "Logout";
  }

  public String register() {
    return "Register";
  }

  public String next() {
    return "Continue";
  }

  public String message() {
    return "Message";
  }

  public String options() {
    return "Options";
  }

  public String statistics() {
    return "Statistics";
  }

  public String language() {
    return "Language";
  }

  public String on() {
    return "On";
  }

  public String off() {
    return "Off";
  }

  public String auto() {
    return "Auto";
  }

  public String animate() {
    return "Animate";
  }

  public String sound() {
    return "Sound";
  }

  public String volume() {
    return "Volume";
  }

  public String vibration() {
    return "Vibrate";
  }

  public String level() {
    return "Level";
  }

  public String anonymousName() {
    return "Noname";
  }

  public String userLabel() {
    return "Username";
  }

  public String password() {
    return "Password";
  }

  public String game() {
    return "Game";
  }

  public String twoPlayers() {
    return "2 Player";
  }

  public String computer() {
    return "AI";
  }

  public String online() {
    return "Online";
  }

  public String color() {
    return "Color";
  }

  public String white() {
    return "White";
  }

  public String black() {
    return "Black";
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
    return "Find an opponent";
  }

  public String time() {
    return "Time";
  }

  public String increment() {
    return "Increment";
  }

  public String surcharge() {
    return "Inc";
  }

  public String minutes() {
    return "\u0001 mins";
  }

  public String seconds() {
    return "\u0001 secs";
  }

  public String minuteUnit() {
    return "m";
  }

  public String secondUnit() {
    return "s";
  }

  public String rated() {
    return "Rated";
  }

  public String ratedEnglish() {
    return "Rated";
  }

  public String unrated() {
    return "Unrated";
  }

  public String levelLabel() {
    return "AI Level";
  }

  public String users() {
    return "User";
  }

  public String players() {
    return "Player";
  }

  public String wins() {
    return "Wins";
  }

  public String losses() {
    return "Losses";
  }

  public String draws() {
    return "Draws";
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
    return "To";
  }

  public String helpText() {
    return "* To start a new game, press the 'Start' button;\n" +
      "* To make a move, first use the arrow keys to move the cursor over a piece and press the 'Fire' button to select " +
      "it. Then go to the desired new position and press the 'Fire' button again to complete your move;\n" +
      "* To undo press the '1' button;\n" +
      "* To redo press the '3' button;\n" +
      "* To resign a game, press the 'Menu' button and select 'Resign';\n" +
      "* To change the options, press the 'Menu' button and select 'Options'. Use the left and right arrow keys to change the " +
      "selected option. Certain options cannot be changed while a game is in progress;\n" +
      "* To play online, finish or resign the current game, go to 'Options' and change the 'Game' setting to 'Online'. " +
      "Enter your FICS username and password in the respective fields at the bottom of the list, or leave them blank to play " +
      "as Guest. Save the options and start a new game to connect to FICS;\n" +
      "* If you have any further questions about the game, please email support@samplegames.example";  
  }

  public String[] aboutLines() {
    return aboutLines;
  }

  public String[] unfinishedGameLinesOf() {
    return resumeGamePrompt;
  }

  public String[] checkLinesOf() {
    return checkMessage;
  }

  public String[] checkmateLinesOf() {
    return checkmateMessage;
  }

  public String[] fiftyMoveLinesOf() {
    return drawFiftyMovesMessage;
  }

  public String[] repetitionLinesOf() {
    return drawRepetitionMessage;
  }

  public String[] stalemateLinesOf() {
    return stalemateMessage;
  }

  public String[] playerTimeoutLinesOf() {
    return forfeitMessage;
  }

  public String[] timeoutDrawLinesOf() {
    return drawOutOfTimeMessage;
  }

  public String[] insufficientMaterialLinesOf() {
    return drawInsufficientMessage;
  }

  public String[] resignConfirmLinesOf() {
    return resignPrompt;
  }

  public String[] drawOfferLinesOf() {
    return drawOfferPrompt;
  }

  public String[] mutualDrawLinesOf() {
    return gameDrawnMessage;
  }

  public String[] abortedLinesOf() {
    return gameAbortedMessage;
  }

  public String[] adjournedLinesOf() {
    return adjournedMessage;
  }

  public String[] resignedLinesOf() {
    return resignedMessage;
  }

  public String optionsChangedText() {
    return optionsIncompatibleMessage;
  }

  public String[] resetStatsLinesOf() {
    return resetStatsPrompt;
  }

  // Network messages

  public String[] connectingLinesOf() {
    return connectingMessage;
  }

  public String[] loginLinesOf() {
    return verifyingMessage;
  }

  public String invalidLoginText() {
    return invalidCredentialsMessage;
  }

  public String ficsAccountText() {
    return registerFicsMessage;
  }

  public String guestText() {
    return guestLoginMessage;
  }

  public String[] noConnectionLinesOf() {
    return connectionLostMessage;
  }

  public String[] connectFailedLinesOf() {
    return connectionFailedMessage;
  }

  public String[] noNetworkLinesOf() {
    return noNetworkMessage;
  }

  public String[] waitingOpponentLinesOf() {
    return waitingForOpponentMessage;
  }

  public String[] joiningLinesOf() {
    return joiningMessage;
  }

  public String[] previousGameLinesOf() {
    return resumingGameMessage;
  }

  public String[] inviteLinesOf() {
    return resumeInviteMessage;
  }

  public String[] unavailableLinesOf() {
    return opponentUnavailableMessage;
  }

  public String[] challengeLinesOf() {
    return challengeMessage;
  }

  public String[] declineOfferLinesOf() {
    return offerDeclinedMessage;
  }

  public String[] drawOfferedLinesOf() {
    return drawOfferMessage;
  }

  public String[] drawDeclinedLinesOf() {
    return drawDeclinedMessage;
  }

  public String[] takeBackQuestionLinesOf() {
    return takebackRequestMessage;
  }

  public String[] takeBackRequestLinesOf() {
    return takebackOfferMessage;
  }

  public String[] takeBackDeclinedLinesOf() {
    return takebackDeclinedMessage;
  }

  public String[] abortRequestLinesOf() {
    return abortRequestMessage;
  }

  public String[] abortDeclinedLinesOf() {
    return abortDeclinedMessage;
  }

  public String[] adjournRequestLinesOf() {
    return adjournRequestMessage;
  }

  public String[] adjournDeclinedLinesOf() {
    return adjournDeclinedMessage;
  }

  public String[] leftGameLinesFor(boolean saved) {
    return saved ? leftGameSavedMessage : leftGameMessage;
  }

  public String eulaText() {
    return "End-User License Agreement\n\n" + 
    "AGREEMENT: This End-User License Agreement (\"EULA\") is a legal agreement between you and Sample Games LLC " +
    "(\"Sample Games\") regarding this software or any updates thereof, which may include computer software and documentation " +
    "(collectively \"Software\"). You accept the terms of this EULA by either clicking the \"Accept\" button, or by " +
    "actually using the Software.\n" +
    "GRANT OF LICENSE: Sample Games grants you a limited, personal, non-exclusive, non-transferable, license to install and use " +
    "the Software on your mobile device.\n" +
    "OWNERSHIP: This Software is owned by Sample Games and is protected by copyright laws and international copyright treaties. " +
    "Sample Games retains ownership of the Software including copyright and all other intellectual property rights.\n" +
    "RESTRICTIONS: You may not copy, rent, transfer or lease the Software. You may not reverse engineer, decompile, " +
    "disassemble, or translate the Software. You may not create derivative works based on the Software.\n" +
    "ONLINE GAMING: The online gaming feature of the Software relies on external services accessed over the network and " +
    "provided at no charge by Sample Games and other parties. Sample Games assumes no responsibility for the availability of the online " +
    "services and reserves the rights to make any changes to its service at any time, including the right to permanently " +
    "discontinue the service. You may not use the Software in any way that could damage or impair the networks and services " +
    "connected to the Software. You may not use the Software in any way that could adversely interfere with any other party's " +
    "use of the Software. Sample Games is not responsible for any communication fees you may be charged as a result of your use of " +
    "the Software.\n" +
    "PRIVACY: Your online username and password are stored locally, on your mobile device and used for the sole purpose of " +
    "authenticating with the online service. Your password, as well as any message you send or receive using the Software, " +
    "may be transmitted over the network in clear text. Your password is not stored permanently on Sample Games's servers and " +
    "cannot be accessed by Sample Games under normal operating conditions. In order to continually improve its service and provide " +
    "customer support, Sample Games may collect usage statistics or log online activity.\n" +
    "DISCLAIMER OF WARRANTY: YOU EXPRESSLY ACKNOWLEDGE AND AGREE THAT YOUR USE OF THE SAMPLE GAMES SOFTWARE AND SERVICES IS AT " +
    "YOUR OWN RISK AND THAT THE SOFTWARE AND SERVICES ARE PROVIDED \"AS IS\" AND \"AS AVAILABLE\" WITHOUT WARRANTY OF ANY " +
    "KIND, EITHER EXPRESS OR IMPLIED, INCLUDING, BUT NOT LIMITED TO, THE WARRANTIES OF NON-INFRINGEMENT, MERCHANTABILITY, " +
    "AND FITNESS FOR A PARTICULAR PURPOSE.\n" +
    "LIMITATION OF LIABILITY: TO THE MAXIMUM EXTENT NOT PROHIBITED BY LAW, IN NO EVENT SHALL SAMPLE GAMES OR ITS CHANNEL " +
    "PARTNERS AND ASSOCIATED SERVICE PROVIDERS BE LIABLE FOR ANY SPECIAL, CONSEQUENTIAL, INDIRECT, INCIDENTAL OR OTHER " +
    "DAMAGES, OR LOSS OF DATA ARISING OUT OF, OR RELATED TO, INCLUDING WITHOUT LIMITATION, THE SALE, DISTRIBUTION OR USE " +
    "THEREOF, OR THE PERFORMANCE OR NON-PERFORMANCE OF THE SAMPLE GAMES SOFTWARE AND SERVICES.\n" +
    "ENTIRE AGREEMENT: This EULA constitutes the entire agreement between you and Sample Games regarding the Software and its use. " +
    "If any provision of the EULA is found to be invalid or unenforceable, it will be removed from the agreement without " +
    "affecting the remaining provisions of the EULA.\n" +
    "GOVERNING LAW: This EULA shall be governed by the laws of the State of Washington. You and Sample Games agree to submit to the " +
    "exclusive jurisdiction of the courts of King County, Washington to resolve any legal matter arising from this EULA.\n" +
    "CONTACT: Should you have any questions concerning this EULA or the Software, contact Sample Games at support@samplegames.example";
  }

  public String computerLevelText() {
    return "Chess Lite is limited to level 1. Please upgrade to the full version in order to adjust the difficulty.";
  }

}
