/*
 * Stand-in for the sound device: Robolectric's MediaPlayer.create returns null for media that the
 * host has not been told about. This one knows every sound it is given, as a short one, so that
 * it prepares, starts and plays.
 */
import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class StandInSound extends ShadowMediaPlayer {

    private static final int LENGTH_MS = 100;

    @Override
    public void doSetDataSource(DataSource source) {
        // Robolectric's shadow rejects a source it has no media info for; this one registers each
        // such source as 100 ms long.
        if (getMediaInfo(source) == null) {
            addMediaInfo(source, new MediaInfo(LENGTH_MS, 0));
        }
        super.doSetDataSource(source);
    }
}
