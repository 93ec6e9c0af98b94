import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound card, which this machine lacks: a Java Sound mixer (registered in
 * src/test/resources/META-INF/services) whose output lines take the samples at the pace a real
 * card plays them and drop them. With it the host's MIDI synthesizer opens, so the game's music
 * (MicroEmulator's MMAPI player over javax.sound.midi) runs as it would with speakers; the frames
 * each line took are counted.
 */
public final class SilentAudio extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "Sound card stand-in: plays nothing", "1") {
    };
    static final AudioFormat ANY_PCM = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
            false);
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, ANY_PCM);
    /** Frames written to all lines so far. */
    public static volatile long framesPlayed;
    static final Mixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException(String.valueOf(info));
    }

    /** The mixer: any number of output lines, no inputs, no controls. */
    static class SilentMixer extends SilentLine implements Mixer {
        SilentMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE };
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

        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(String.valueOf(info));
            }
            return new Output();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** What every line has: open state, no controls, no listeners kept. */
    static class SilentLine implements Line {
        private final Line.Info info;
        volatile boolean open;

        SilentLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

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
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** An output line: write blocks for as long as the samples would take to play. */
    static final class Output extends SilentLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize = 4410 * 4;
        private volatile boolean running;
        private long frames;

        Output() {
            super(LINE);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 10;
            open();
        }

        public void open(AudioFormat format) {
            open(format, 0);
        }

        public int write(byte[] b, int off, int len) {
            int count = len / format.getFrameSize();
            frames += count;
            framesPlayed += count;
            try {
                Thread.sleep((long) (count * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
