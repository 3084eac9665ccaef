import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Manages audio playback with single-track and group modes.
// Loads sound data from an embedded resource and supports volume control.

public final class SoundPlayer implements PlayerListener {

    // Audio MIME subtypes, indexed by sound type
    public static final String[] MIME_TYPES =
            {"midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid"};

    private static VolumeControl volume;
    private static byte[][] sounds;
    private static byte[] soundTypes;
    private static Player current;
    public static int currentId;
    private static byte volumeLevel;
    public static byte mode;
    private static SoundPlayer INSTANCE;
    private static PlayerGroup[] groups;
    private static byte soundCount;
    private static byte groupCount;

    static {
        currentId = -1;
        volumeLevel = 50;
        SoundPlayer.mode = 2;
        SoundPlayer.INSTANCE = new SoundPlayer();
    }

    // Loads all sound definitions and groups from the embedded resource.
    public static void load() {
        DataInputStream dataInputStream = null;
        try {
            // Resource layout: a count byte, then per sound a type byte (index into MIME_TYPES),
            // an unsigned short length and that many bytes, then the groups. Any exception
            // silently ends loading part-way, and the stream is closed.
            soundCount = (dataInputStream = new DataInputStream(Main.current.getClass().getResourceAsStream("/s"))).readByte();
            SoundPlayer.sounds = new byte[SoundPlayer.soundCount][];
            SoundPlayer.soundTypes = new byte[SoundPlayer.soundCount];
            for (int i = 0; i < SoundPlayer.soundCount; ++i) {
                SoundPlayer.soundTypes[i] = dataInputStream.readByte();
                SoundPlayer.sounds[i] = new byte[dataInputStream.readUnsignedShort()];
                dataInputStream.readFully(SoundPlayer.sounds[i]);
            }
            SoundPlayer.groupCount = dataInputStream.readByte();
            SoundPlayer.groups = new PlayerGroup[SoundPlayer.groupCount];
            // Progress covers 28672 units starting from 71680, e.g. 4 groups give a step of 7168.
            // A group count of zero throws here and ends the load via the catch.
            final int progressStep = 28672 / SoundPlayer.groupCount;
            int toggle = 0;
            for (int i = 0; i < SoundPlayer.groupCount; ++i) {
                SoundPlayer.groups[i] = new PlayerGroup(dataInputStream, volumeLevel, SoundPlayer.INSTANCE);
                // progress is reported on every other group
                if ((toggle = ((toggle == 0) ? 1 : 0)) != 0) {
                    GameCanvas.setLoadProgress(71680 + progressStep * i);
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            try {
                dataInputStream.close();
            } catch (Exception closeEx) {
            }
        }
    }

    // Plays a sound by ID, stopping any currently playing sound first.
    // IDs >= soundCount are treated as group indices.
    public static void play(int id, int loops) {
        // IDs at or above soundCount select group id - soundCount. Groups play in modes 1 and 2,
        // single tracks in modes 0 and 2.
        if (id >= SoundPlayer.soundCount) {
            if (mode == 1 || mode == 2) {
                groups[id - SoundPlayer.soundCount].playNext();
            }
            return;
        }
        if (mode != 0 && mode != 2) {
            return;
        }
        if (id == -1 && SoundPlayer.currentId == -1) {
            return;
        }
        // Only one single track plays at a time; starting one stops the previous, and id -1 only
        // stops it.
        stop();
        if (id == -1) {
            return;
        }
        final byte[] data = sounds[id];
        final String contentType = "audio/" + MIME_TYPES[SoundPlayer.soundTypes[id]];
        final InputStream inputStream = new ByteArrayInputStream(data, 0, data.length);
        Player player = null;
        try {
            player = Manager.createPlayer(inputStream, contentType);
            inputStream.close();
            player.realize();
            player.prefetch();
            player.addPlayerListener(SoundPlayer.INSTANCE);
            // wait until the player reports PREFETCHED
            while (player.getState() != Player.PREFETCHED) {
            }
            player.setLoopCount(loops);
            (SoundPlayer.volume = (VolumeControl) player.getControl("VolumeControl")).setLevel(SoundPlayer.volumeLevel);
            player.start();
            current = player;
            SoundPlayer.currentId = id;
            SoundPlayer.volume.setLevel(SoundPlayer.volumeLevel);
        } catch (Exception ex) {
            if (player != null) {
                player.close();
            }
        }
    }

    // Stops the currently playing sound.
    public static void stop() {
        // A failing stop() is ignored so that deallocate() and close() still release the player.
        if (SoundPlayer.currentId >= 0 && current != null) {
            try {
                current.stop();
            } catch (Exception ex) {
            }
            current.deallocate();
            current.close();
            current = null;
        }
        // Cleared even when nothing was playing.
        SoundPlayer.currentId = -1;
    }

    // Sets volume level (0-100). Applies to current sound and all groups.
    public static void setVolume(int level) {
        // Stored as a byte; the 0-100 range fits.
        SoundPlayer.volumeLevel = (byte) level;
        if (current != null && SoundPlayer.volume != null) {
            SoundPlayer.volume.setLevel(level);
        }
        for (int i = 0; i < SoundPlayer.groupCount; ++i) {
            groups[i].setVolume(level);
        }
    }

    // Returns the current volume level (0-100).
    public static byte getVolume() {
        return volumeLevel;
    }

    /**
     * Player events are ignored; the instance only satisfies the listener registration.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
    }
}
