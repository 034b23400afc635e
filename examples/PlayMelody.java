import java.io.File;
import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;

/** Renders a song that the applet saved and plays it: java -cp rainbow.jar:. PlayMelody song.txt */
public class PlayMelody {
    public static void main(String[] args) throws Exception {
        Melody melody = new Melody(new File(args[0]).toURI().toURL());
        // One byte a sample at 8000 a second: 16000 bytes print 2.0 seconds.
        System.out.println(args[0] + ": " + melody.rawAudio.length / 8000.0 + " seconds");
        AudioPlayer.player.start(new AudioDataStream(new AudioData(melody.rawAudio)));
        // For example, 16000 bytes sleep 2000 ms plus a 500 ms margin.
        Thread.sleep(melody.rawAudio.length / 8 + 500); // 8 bytes a millisecond
    }
}
