/*
 * Saves a running game with changed settings and statistics, then reads them back through a second
 * controller on the same UI context and canvas and resumes the game. A second test writes chosen
 * bytes into the "ChessStore" record store to see how loadState treats records it cannot use.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Settings, statistics and an unfinished game kept in the record store across a restart. */
public class StoreTest {

    @Test
    public void unfinishedGameSettingsAndStatisticsComeBack() throws Exception {
        final ChessController c = Phone.board(1);
        c.getSettings().volume = 3;
        c.getRatingSystem().clearUpdated();
        c.getRatingSystem().recordDraw(4);
        Phone.key(Phone.LEFT_SOFT);
        Phone.move("e2", "e4");
        Phone.waitFor("black to move", new Phone.Check() {
            public boolean ok() {
                return c.gameState.getTurn() == 1 && c.gameState.getState() == Game.SELECTING;
            }
        });
        c.saveState();

        // The new controller loads what saveState wrote; Phone.controller is switched to it so
        // that Phone.at reads its board.
        final ChessController next = new ChessController(c.uiContext, c.canvas, null);
        Phone.controller = next;
        assertEquals(3, next.getSettings().volume);
        assertEquals(1, next.getRatingSystem().getStats(4)[2]);
        assertEquals(11, next.gameState.getState());
        assertEquals(PieceCodes.encode(0, 1), Phone.at("e4"));

        // startGame must first ask about the unfinished game, and only after the left soft key
        // does play go on with Black to move.
        next.startGame();
        Phone.waitForDialog();
        assertEquals(Phone.lines(next.uiContext.strings.unfinishedGameLinesOf()), Phone.dialogText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the game to go on", new Phone.Check() {
            public boolean ok() {
                return next.gameState.getState() == Game.SELECTING;
            }
        });
        assertEquals(1, next.gameState.getTurn());
        Phone.move("e7", "e5");
        assertEquals(PieceCodes.encode(1, 1), Phone.at("e5"));
    }

    private static void putRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("ChessStore", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            // With a record already present, the first one found is overwritten, so loadState
            // reads exactly the bytes the test chose.
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void recordOfAnotherVersionStartsFreshAndABrokenOneIsDeleted() throws Exception {
        ChessController c = Phone.board(0);
        putRecord(new byte[] {0, 0, 0, 6, 1});
        // loadState must give 0 for both records, and afterwards the store must be gone from the
        // list of record stores.
        assertEquals(0, c.loadState());
        putRecord(new byte[] {0, 0, 0, 7, 1, 1});
        assertEquals(0, c.loadState());
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("ChessStore"));
    }
}
