/*
 * Stand-in for androidx.media3.common.C: only the constants this project calls. Audio usage and
 * content type are the platform's android.media.AudioAttributes values; track types are this
 * stand-in's own distinct values.
 */
package androidx.media3.common;

public final class C {
    public static final int USAGE_GAME = android.media.AudioAttributes.USAGE_GAME;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = android.media.AudioAttributes.CONTENT_TYPE_MUSIC;

    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {}
}
