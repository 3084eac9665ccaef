import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Holds multiple Player instances that rotate for overlapping sound effects,
// allowing playback overlap without cutting off previous instances.

public final class PlayerGroup {

    private Player[] players;
    private VolumeControl[] volumes;
    private int count;
    private int index;

    // Creates a player group from the data stream.
    // Loads multiple instances of the same sound for overlapping playback.
    public PlayerGroup(final DataInputStream dataInputStream,
                       final int startVolume,
                       final PlayerListener listener) {
        // Any exception leaves the arrays partly filled or null; playNext() and setVolume() pass
        // the missing entries by.
        try {
            final byte type = dataInputStream.readByte();
            // Sound data uses the same type, length and bytes layout as single sounds, followed by
            // a player count byte.
            final byte[] data = new byte[dataInputStream.readUnsignedShort()];
            dataInputStream.readFully(data);
            // Starting at count - 1 makes the first playNext() wrap to player 0.
            this.index = (this.count = dataInputStream.readByte()) - 1;
            this.players = new Player[this.count];
            this.volumes = new VolumeControl[this.count];
            final String contentType = "audio/" + SoundPlayer.MIME_TYPES[type];
            for (int i = 0; i < this.count; ++i) {
                // Each player needs its own stream over the shared bytes.
                final InputStream inputStream = new ByteArrayInputStream(data, 0, data.length);
                this.players[i] = Manager.createPlayer(inputStream, contentType);
                this.players[i].realize();
                this.players[i].addPlayerListener(listener);
                (this.volumes[i] = (VolumeControl) this.players[i].getControl("VolumeControl")).setLevel(startVolume);
                this.players[i].setLoopCount(1);
                // Prefetching up front lets playNext() start without loading delay.
                this.players[i].prefetch();
                inputStream.close();
            }
        } catch (Exception ex) {
        }
    }

    // Plays the next player in the rotation.
    public final void playNext() {
        if (++this.index >= this.count) {
            this.index = 0;
        }
        try {
            // Only a PREFETCHED player starts, so one still playing is skipped rather
            // than restarted.
            if (this.players[this.index] != null && this.players[this.index].getState() == Player.PREFETCHED) {
                this.players[this.index].start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Sets volume on all players in the group.
    public final void setVolume(final int level) {
        if (this.volumes != null) {
            for (int i = 0; i < this.count; ++i) {
                if (this.volumes[i] != null) {
                    this.volumes[i].setLevel(level);
                }
            }
        }
    }
}
