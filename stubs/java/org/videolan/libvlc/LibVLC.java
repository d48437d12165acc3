// Stand-in for the Android LibVLC engine (org.videolan.libvlc), which cannot run on a JVM.
// It hands all work on to vlcj driving the machine's libVLC: decoding, events, tracks and time
// are real; video and audio go to libVLC's dummy outputs (no renderer or device here), and its
// log is quiet.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

/**
 * One libVLC instance, made with the app's options less the Android-only ones and --rtsp-tcp, an
 * option of the live555 module that Debian's libVLC lacks (an unknown option fails the instance).
 */
public class LibVLC {
    final MediaPlayerFactory factory;
    /** Held by this instance until its release() and by each of its players until theirs, as Android's. */
    private int references = 1;
    boolean released;

    public LibVLC(Context context, List<String> options) {
        List<String> args = new ArrayList<>();
        for (String option : options) {
            if (!option.matches("--(aout|vout|android|opengl|codec|rtsp-tcp).*")) {
                args.add(option);
            }
        }
        args.add("--vout=dummy");
        args.add("--aout=dummy");
        args.add("--no-video-title-show");
        args.add("--quiet");
        factory = new MediaPlayerFactory(args);
    }

    /** Lets the instance go; libVLC is freed once its players are released too. Later calls do nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        dropReference();
    }

    synchronized void addReference() {
        references++;
    }

    synchronized void dropReference() {
        if (--references == 0) {
            factory.release();
        }
    }
}
