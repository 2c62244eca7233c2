// Stand-in audio output for machines without a sound device: a Java Sound mixer whose Clip takes
// the PCM, "plays" it at its real speed and discards it, with the position, START/STOP events and
// open/close a Clip has (STOP only at the end of the data, see stop()). Registered through
// META-INF/services; build with ../build.sh.
package audiostub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class NullMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null output", "stand-in", "Discards PCM at playing speed", "1.0") {
    };
    private static final NullMixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /* Line events go out on one thread of their own, after the call that caused them, as Java Sound does. */
    static final class Dispatcher extends Thread {
        private static final Dispatcher INSTANCE = new Dispatcher();
        private final LinkedList<Object[]> queue = new LinkedList<Object[]>();

        private Dispatcher() {
            super("null-audio-events");
            setDaemon(true);
            start();
        }

        static void post(List<LineListener> listeners, LineEvent event) {
            synchronized (INSTANCE.queue) {
                INSTANCE.queue.add(new Object[] {new ArrayList<LineListener>(listeners), event});
                INSTANCE.queue.notifyAll();
            }
        }

        @SuppressWarnings("unchecked")
        public void run() {
            while (true) {
                Object[] item;
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    item = queue.removeFirst();
                }
                for (LineListener listener : (List<LineListener>) item[0]) {
                    try {
                        listener.update((LineEvent) item[1]);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /* What the mixer and the clip share: line listeners and no controls. */
    abstract static class ListenedLine {
        final List<LineListener> listeners = new ArrayList<LineListener>();

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        public void removeLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    static final class NullMixer extends ListenedLine implements Mixer {
        private static final Line.Info[] SOURCE_INFO = {new DataLine.Info(Clip.class,
                new AudioFormat[] {
                    new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                    new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
                    new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
                0, AudioSystem.NOT_SPECIFIED)};

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return SOURCE_INFO.clone();
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        /* any Clip (or DataLine, Line) for PCM; the buffer size asked for does not matter */
        public boolean isLineSupported(Line.Info info) {
            if (!info.getLineClass().isAssignableFrom(Clip.class)) {
                return false;
            }
            if (info instanceof DataLine.Info) {
                for (AudioFormat format : ((DataLine.Info) info).getFormats()) {
                    if (!isPcm(format)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new NullClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * This is always empty, even while clips from getLine are open, whereas a real mixer's
         * getSourceLines lists its open source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization not supported");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("synchronization not supported");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * open and close do nothing and this always returns true, whereas a Java Sound mixer
         * reports false until it has been opened and again after close.
         */
        public boolean isOpen() {
            return true;
        }
    }

    static boolean isPcm(AudioFormat format) {
        return format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                || format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
    }

    /* The clip keeps only the frame count: its "playing" is a clock that runs at the frame rate. */
    static final class NullClip extends ListenedLine implements Clip {
        private AudioFormat format;
        private int frames;
        private boolean open;
        private boolean running;
        private long position;
        private long startPosition;
        private long startTime;
        private Thread player;

        public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
            if (open) {
                throw new IllegalStateException("already open");
            }
            if (!isPcm(format) || format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
                throw new IllegalArgumentException("not PCM: " + format);
            }
            this.format = format;
            // Only the frame count is kept: the data array and the offset are ignored, so no bytes
            // are stored. A Java Sound clip instead loads bufferSize bytes of data, starting at
            // offset.
            frames = bufferSize / format.getFrameSize();
            position = 0;
            open = true;
            post(LineEvent.Type.OPEN);
        }

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            open(stream.getFormat(), data.toByteArray(), 0, data.size());
        }

        public int getFrameLength() {
            return open ? frames : AudioSystem.NOT_SPECIFIED;
        }

        public long getMicrosecondLength() {
            return open ? (long) (frames * 1000000.0 / format.getFrameRate()) : AudioSystem.NOT_SPECIFIED;
        }

        public synchronized void setFramePosition(int frame) {
            position = Math.max(0, Math.min(frame, frames));
            startPosition = position;
            startTime = System.currentTimeMillis();
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition(open ? (int) (microseconds * format.getFrameRate() / 1000000.0) : 0);
        }

        public void setLoopPoints(int start, int end) {
        }

        /**
         * This plays once from the current position whatever the count, and setLoopPoints above
         * does nothing. A Java Sound clip would go back to its loop start count more times, or
         * without end for LOOP_CONTINUOUSLY, and then play on to the end.
         */
        public void loop(int count) {
            start();
        }

        public void drain() {
            while (isRunning()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void flush() {
        }

        public synchronized void start() {
            if (!open || running) {
                return;
            }
            running = true;
            startPosition = position;
            startTime = System.currentTimeMillis();
            post(LineEvent.Type.START);
            player = new Thread("null-audio-clip") {
                public void run() {
                    while (tick()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            player.setDaemon(true);
            player.start();
        }

        /* Moves the position on by the time passed; at the end the clip stops by itself. */
        private synchronized boolean tick() {
            if (!running || Thread.currentThread() != player) {
                return false;
            }
            position = currentPosition();
            if (position < frames) {
                return true;
            }
            running = false;
            post(LineEvent.Type.STOP);
            return false;
        }

        private long currentPosition() {
            if (!running) {
                return position;
            }
            long now = startPosition + (long) ((System.currentTimeMillis() - startTime) * format.getFrameRate() / 1000.0);
            return Math.min(now, frames);
        }

        public synchronized void stop() {
            if (!running) {
                return;
            }
            position = currentPosition();
            running = false;
            player = null;
            // No STOP event here: MicroEmulator's player takes every STOP for the end of the media,
            // so a paused song would skip on. Only the end of the data (tick) reports STOP.
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return open ? frames * format.getFrameSize() : 0;
        }

        public int available() {
            return 0;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public synchronized long getLongFramePosition() {
            return currentPosition();
        }

        public long getMicrosecondPosition() {
            return open ? (long) (getLongFramePosition() * 1000000.0 / format.getFrameRate()) : 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(Clip.class, format);
        }

        public void open() throws LineUnavailableException {
            throw new IllegalArgumentException("a clip needs its data: open(AudioInputStream)");
        }

        public synchronized void close() {
            if (!open) {
                return;
            }
            stop();
            open = false;
            post(LineEvent.Type.CLOSE);
        }

        public synchronized boolean isOpen() {
            return open;
        }

        private void post(LineEvent.Type type) {
            synchronized (listeners) {
                Dispatcher.post(listeners, new LineEvent(this, type, position));
            }
        }
    }
}
