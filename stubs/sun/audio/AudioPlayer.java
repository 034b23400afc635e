// Stands in for the JDK's removed sun.audio.AudioPlayer: plays each started stream on a thread of
// its own as 8000 Hz, 8-bit, mono mu-law through javax.sound.sampled.
package sun.audio;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
    public static final AudioPlayer player = new AudioPlayer();
    private static final AudioFormat ULAW =
        new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
    private final Map<InputStream, SourceDataLine> lines = new ConcurrentHashMap<>();

    public void start(InputStream in) {
        // Each stream gets a thread of its own here, whereas the JDK's AudioPlayer was a single
        // thread mixing every started stream.
        new Thread(() -> play(in), "AudioPlayer").start();
    }

    public void stop(InputStream in) {
        try {
            in.skip(Long.MAX_VALUE); // nothing more is read from it
        } catch (Exception e) {
        }
        SourceDataLine line = lines.remove(in);
        if (line != null) {
            line.stop();
            line.flush();
        }
    }

    private void play(InputStream in) {
        AudioInputStream audio = new AudioInputStream(in, ULAW, AudioSystem.NOT_SPECIFIED);
        try {
            if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, ULAW))) {
                audio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, audio);
            }
            try (SourceDataLine line = AudioSystem.getSourceDataLine(audio.getFormat())) {
                line.open(audio.getFormat());
                lines.put(in, line);
                line.start();
                byte[] buffer = new byte[2048];
                for (int n; lines.get(in) == line && (n = audio.read(buffer)) > 0; ) {
                    line.write(buffer, 0, n);
                }
                line.drain();
            }
        } catch (Exception e) {
            System.out.println("AudioPlayer: no sound line to play on (" + e.getMessage() + ")");
        } finally {
            lines.remove(in);
        }
    }
}
