// Stand-in for the Android LibVLC engine (org.videolan.libvlc), which cannot run on a JVM; see LibVLC.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import uk.co.caprica.vlcj.media.MediaSlaveType;
import uk.co.caprica.vlcj.media.TrackType;
import uk.co.caprica.vlcj.media.VideoTrackInfo;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.Position;

/**
 * Plays one Media through a vlcj player. libVLC reports events on its own thread; they are handed
 * to the listener on the main Looper, and none after the player is released. Once released the
 * player answers as a stopped one (not playing, time 0, no tracks) and ignores commands, since its
 * native player is freed.
 */
public class MediaPlayer {
    final uk.co.caprica.vlcj.player.base.MediaPlayer player;
    private final LibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private IVLCVout vout;
    /** The last time libVLC reported, which an ended player keeps reporting until it is stopped. */
    private volatile long lastTime;
    private volatile boolean ended;
    private volatile boolean released;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
        player = libVLC.factory.mediaPlayers().newMediaPlayer();
        libVLC.addReference();
        player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void buffering(uk.co.caprica.vlcj.player.base.MediaPlayer mp, float newCache) {
                post(Event.Buffering);
            }

            @Override
            public void playing(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.Playing);
            }

            @Override
            public void stopped(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.Stopped);
            }

            @Override
            public void finished(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                ended = true;
                post(Event.EndReached);
            }

            @Override
            public void error(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.EncounteredError);
            }

            @Override
            public void timeChanged(uk.co.caprica.vlcj.player.base.MediaPlayer mp, long newTime) {
                lastTime = newTime;
                post(Event.TimeChanged);
            }

            @Override
            public void positionChanged(uk.co.caprica.vlcj.player.base.MediaPlayer mp, float newPosition) {
                post(Event.PositionChanged);
            }

            @Override
            public void seekableChanged(uk.co.caprica.vlcj.player.base.MediaPlayer mp, int newSeekable) {
                post(Event.SeekableChanged);
            }

            @Override
            public void videoOutput(uk.co.caprica.vlcj.player.base.MediaPlayer mp, int newCount) {
                post(Event.Vout);
            }

            @Override
            public void elementaryStreamAdded(uk.co.caprica.vlcj.player.base.MediaPlayer mp, TrackType type, int id) {
                post(Event.ESAdded);
            }

            @Override
            public void elementaryStreamDeleted(uk.co.caprica.vlcj.player.base.MediaPlayer mp, TrackType type, int id) {
                post(Event.ESDeleted);
            }

            @Override
            public void elementaryStreamSelected(uk.co.caprica.vlcj.player.base.MediaPlayer mp, TrackType type, int id) {
                post(Event.ESSelected);
            }
        });
    }

    /** Runs on libVLC's thread: only hands the event on, never calls back into libVLC. */
    private void post(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener current = listener;
                if (!released && current != null) {
                    current.onEvent(new Event(type));
                }
            }
        });
    }

    /** Frees the native player and lets go of its LibVLC; later calls do nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        player.release();
        libVLC.dropReference();
    }

    public boolean isReleased() {
        return released;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        if (released) {
            return;
        }
        ended = false;
        player.media().prepare(media.mrl);
    }

    public void play() {
        if (released) {
            return;
        }
        player.controls().play();
    }

    public void pause() {
        if (released) {
            return;
        }
        player.controls().setPause(true);
    }

    public void stop() {
        if (released) {
            return;
        }
        ended = false;
        player.controls().stop();
    }

    public boolean isPlaying() {
        if (released) {
            return false;
        }
        return player.status().isPlaying();
    }

    public long getTime() {
        if (released) {
            return 0;
        }
        return ended ? lastTime : player.status().time();
    }

    public void setTime(long time) {
        if (released) {
            return;
        }
        player.controls().setTime(time);
    }

    public float getPosition() {
        if (released) {
            return 0;
        }
        return player.status().position();
    }

    public void setPosition(float position) {
        if (released) {
            return;
        }
        player.controls().setPosition(position);
    }

    public void setAspectRatio(String aspect) {
        if (released) {
            return;
        }
        player.video().setAspectRatio(aspect);
    }

    public void setScale(float scale) {
        if (released) {
            return;
        }
        player.video().setScale(scale);
    }

    public void setVideoTitleDisplay(int position, int timeout) {
        if (released) {
            return;
        }
        player.video().setVideoTitleDisplay(Position.position(position), timeout);
    }

    /** Enabling selects the first video track when none is. */
    public void setVideoTrackEnabled(boolean enabled) {
        if (released) {
            return;
        }
        if (!enabled) {
            player.video().setTrack(-1);
        } else if (player.video().track() == -1) {
            for (uk.co.caprica.vlcj.player.base.TrackDescription track : player.video().trackDescriptions()) {
                if (track.id() != -1) {
                    player.video().setTrack(track.id());
                    break;
                }
            }
        }
    }

    /** The playing video track, or null when there is none. */
    public Media.VideoTrack getCurrentVideoTrack() {
        if (released) {
            return null;
        }
        int current = player.video().track();
        if (current == -1 || !player.media().isValid()) {
            return null;
        }
        for (VideoTrackInfo info : player.media().info().videoTracks()) {
            if (info.id() == current) {
                Media.VideoTrack track = new Media.VideoTrack();
                track.width = info.width();
                track.height = info.height();
                track.sarNum = info.sampleAspectRatio();
                track.sarDen = info.sampleAspectRatioBase();
                track.orientation = info.orientation().intValue();
                return track;
            }
        }
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        if (released) {
            return null;
        }
        return tracks(player.audio().trackDescriptions());
    }

    public int getAudioTrack() {
        if (released) {
            return -1;
        }
        return player.audio().track();
    }

    public boolean setAudioTrack(int index) {
        if (released) {
            return false;
        }
        player.audio().setTrack(index);
        return player.audio().track() == index;
    }

    public TrackDescription[] getSpuTracks() {
        if (released) {
            return null;
        }
        return tracks(player.subpictures().trackDescriptions());
    }

    public int getSpuTrack() {
        if (released) {
            return -1;
        }
        return player.subpictures().track();
    }

    public boolean setSpuTrack(int index) {
        if (released) {
            return false;
        }
        player.subpictures().setTrack(index);
        return player.subpictures().track() == index;
    }

    /** Delays are in microseconds, as libVLC takes them. */
    public long getAudioDelay() {
        if (released) {
            return 0;
        }
        return player.audio().delay();
    }

    public boolean setAudioDelay(long delay) {
        if (released) {
            return false;
        }
        player.audio().setDelay(delay);
        return true;
    }

    public long getSpuDelay() {
        if (released) {
            return 0;
        }
        return player.subpictures().delay();
    }

    public boolean setSpuDelay(long delay) {
        if (released) {
            return false;
        }
        player.subpictures().setDelay(delay);
        return true;
    }

    /** Adds a subtitle (or audio) file to the playing media. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (released) {
            return false;
        }
        return player.media().addSlave(MediaSlaveType.mediaSlaveType(type), Media.location(uri), select);
    }

    /**
     * In this stub the video output keeps no views and draws nothing, and added callbacks are
     * never called, unlike Android LibVLC, which renders to the attached surfaces and reports them
     * through onSurfacesCreated and onSurfacesDestroyed.
     */
    public IVLCVout getVLCVout() {
        if (vout == null) {
            vout = new IVLCVout() {
                @Override
                public void setVideoView(android.view.SurfaceView view) {
                }

                @Override
                public void setSubtitlesView(android.view.SurfaceView view) {
                }

                @Override
                public void setWindowSize(int width, int height) {
                }

                @Override
                public void attachViews() {
                }

                @Override
                public void detachViews() {
                }

                @Override
                public void addCallback(Callback callback) {
                }

                @Override
                public void removeCallback(Callback callback) {
                }
            };
        }
        return vout;
    }

    private static TrackDescription[] tracks(List<uk.co.caprica.vlcj.player.base.TrackDescription> list) {
        if (list.isEmpty()) {
            return null;
        }
        TrackDescription[] tracks = new TrackDescription[list.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new TrackDescription(list.get(i).id(), list.get(i).description());
        }
        return tracks;
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event extends VLCEvent {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends VLCEvent.Listener<Event> {
    }
}
