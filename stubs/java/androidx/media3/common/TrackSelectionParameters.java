/*
 * Stand-in for androidx.media3.common.TrackSelectionParameters: only the members this project
 * calls. The ExoPlayer stand-in plays through android.media.MediaPlayer, which renders no video
 * without a surface and no text unless a track is selected, so the disabled types are only kept.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    /** Not part of the library's current API: the parameters a new player starts with. */
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters(new HashSet<>());

    private final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Set<Integer> disabledTrackTypes) {
        this.disabledTrackTypes = Collections.unmodifiableSet(disabledTrackTypes);
    }

    public Builder buildUpon() {
        return new Builder(disabledTrackTypes);
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes;

        private Builder(Set<Integer> disabledTrackTypes) {
            this.disabledTrackTypes = new HashSet<>(disabledTrackTypes);
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(disabledTrackTypes);
        }
    }
}
