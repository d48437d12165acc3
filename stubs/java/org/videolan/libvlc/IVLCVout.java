// Stand-in for the Android LibVLC engine (org.videolan.libvlc), which cannot run on a JVM; see LibVLC.
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * The video output of a MediaPlayer. Here libVLC renders to its dummy output, so the views and the
 * window size are kept but not drawn on.
 */
public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
