// Stand-in for the Android LibVLC engine (org.videolan.libvlc), which cannot run on a JVM; see LibVLC.
package org.videolan.libvlc;

/** An event of the engine: its type is one of the codes in MediaPlayer.Event. */
public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
