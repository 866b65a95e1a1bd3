/*
 * Plays four short sound effects on a low-priority worker thread. The play methods queue a sound
 * index under the object's monitor and notify the worker. run waits for the queue, takes the
 * oldest index and plays it outside the lock, so callers never wait for playback. Each sound has
 * its own player created once, and starting a sound stops the one started before. If the media API
 * is missing or any player fails to load, settings.soundEnabled is switched off and no thread is
 * started.
 */
package com.obvora.chess;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {
    /**
     * Sound indices, matching positions in SOUND_PATHS and SOUND_MIME_TYPES.
     */
    public static final int SOUND_START = 0;
    public static final int SOUND_MOVE = 1;
    public static final int SOUND_CHECK = 2;
    public static final int SOUND_DRAW = 3;
    private static final String[] SOUND_PATHS = new String[]{"/snd/start.amr", "/snd/move.amr", "/snd/check.amr", "/snd/draw.amr"};
    private static final String[] SOUND_MIME_TYPES = new String[]{"audio/amr", "audio/amr", "audio/amr", "audio/amr"};

    private Player[] players;
    private boolean running;
    private Vector queue;
    /**
     * Index of the sound started last, or -1; play stops that sound before starting another.
     */
    private int playingIndex;
    private Settings settings;

    public SoundPlayer(Settings settings) {
        this.players = new Player[SOUND_PATHS.length];
        this.settings = settings;
        this.queue = new Vector(5);
        loadPlayers();
    }

    private void loadPlayers() {
        // Sound is disabled on devices without the Mobile Media API.
        try {
            // Checks that the media Manager class exists before any player is created; if the
            // lookup fails, sound is turned off.
            Class.forName("javax.microedition.media.Manager");
        } catch (Exception ex) {
            this.settings.soundEnabled = false;
            return;
        }

        System.gc();

        try {
            for (int i = 0; i < this.players.length; i++) {
                this.players[i] = createPlayer(SOUND_PATHS[i], SOUND_MIME_TYPES[i]);
            }

            // The thread starts only after every player has loaded.
            this.playingIndex = -1;
            this.running = true;
            Thread thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } catch (Exception ex) {
            // A single failure disables all sound and drops any players already made.
            this.settings.soundEnabled = false;

            for (int i = 0; i < this.players.length; i++) {
                this.players[i] = null;
            }

            this.playingIndex = -1;
            System.gc();
        }
    }

    private Player createPlayer(String resourcePath, String mimeType)
            throws Exception {
        Player player = Manager.createPlayer(
                getClass().getResourceAsStream(resourcePath), mimeType);
        // Each start plays the sound once.
        player.setLoopCount(1);
        player.realize();
        // The volume setting is scaled by 10 to VolumeControl's 0 to 100 range; for example, 5
        // gives 50.
        applyVolume(player, this.settings.volume * 10);

        // A failed prefetch is ignored; the player is still returned, and start prefetches it when
        // needed.
        try {
            player.prefetch();
        } catch (Exception e) {
        }

        return player;
    }

    /**
     * level goes unchanged to VolumeControl (0 to 100); nothing happens while sound is disabled.
     */
    public void setVolume(int level) {
        if (!this.settings.soundEnabled) {
            return;
        }

        for (int i = 0; i < this.players.length; i++) {
            applyVolume(this.players[i], level);
        }
    }

    /**
     * Players without a volume control, or that reject the level, are left as they are.
     */
    private void applyVolume(Player player, int level) {
        try {
            VolumeControl volumeControl =
                    (VolumeControl) player.getControl("VolumeControl");

            if (volumeControl != null) {
                volumeControl.setLevel(level);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Queues the start sound only when sound is enabled; notify wakes the waiting worker.
     */
    public synchronized void playFanfare() {
        if (this.settings.soundEnabled) {
            this.queue.addElement(new Integer(SOUND_START));
            notify();
        }
    }

    public synchronized void playMove() {
        if (this.settings.soundEnabled) {
            this.queue.addElement(new Integer(SOUND_MOVE));
            notify();
        }
    }

    public synchronized void playCheck() {
        if (this.settings.soundEnabled) {
            this.queue.addElement(new Integer(SOUND_CHECK));
            notify();
        }
    }

    public synchronized void playDraw() {
        if (this.settings.soundEnabled) {
            this.queue.addElement(new Integer(SOUND_DRAW));
            notify();
        }
    }

    /**
     * Does nothing for a sound whose player was never created; errors are swallowed so the worker
     * loop keeps running.
     */
    private void play(int soundIndex) {
        if (this.players[soundIndex] == null) {
            return;
        }

        try {
            if (this.playingIndex != -1) {
                this.players[this.playingIndex].stop();
            }

            try {
                // Rewinds, so a repeated sound plays from the beginning.
                this.players[soundIndex].setMediaTime(0L);
            } catch (Exception e) {
            }

            this.players[soundIndex].start();
            this.playingIndex = soundIndex;
        } catch (Exception ex) {
        }
    }

    public void run() {
        Integer soundIndex = null;

        while (true) {
            synchronized (this) {
                try {
                    // wait releases the monitor, so the play methods can queue while the worker
                    // sleeps.
                    while (this.running && this.queue.isEmpty()) {
                        wait();
                    }

                    // Once running is false, the thread returns without playing anything else.
                    if (!this.running) {
                        return;
                    }

                    soundIndex = (Integer) this.queue.firstElement();
                    this.queue.removeElementAt(0);
                } catch (InterruptedException ex) {
                }
            }

            // Playback runs outside the synchronized block, so queueing is never held up by a
            // playing sound.
            play(soundIndex.intValue());
        }
    }

    /**
     * Drops queued sounds, wakes the worker so it ends and closes the players.
     */
    public synchronized void shutdown() {
        this.queue.removeAllElements();
        this.running = false;
        notify();

        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                this.players[i].close();
            }
        }
    }
}
