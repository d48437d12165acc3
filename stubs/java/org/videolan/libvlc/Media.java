// Stand-in for the Android LibVLC engine (org.videolan.libvlc), which cannot run on a JVM; see LibVLC.
package org.videolan.libvlc;

import android.net.Uri;

/** A media to play: the location libVLC opens. */
public class Media {
    final String mrl;

    /** A plain path plays as that path. */
    public Media(LibVLC libVLC, String path) {
        mrl = path;
    }

    public Media(LibVLC libVLC, Uri uri) {
        mrl = location(uri);
    }

    /** Holds nothing native here: the player opens the location itself. */
    public void release() {
    }

    /** libVLC takes file locations only as file:///path. */
    static String location(Uri uri) {
        return "file".equals(uri.getScheme()) ? "file://" + uri.getPath() : uri.toString();
    }

    public static class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;

        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }
    }

    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }
}
