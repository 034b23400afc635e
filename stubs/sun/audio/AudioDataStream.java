// Stands in for the JDK's removed sun.audio.AudioDataStream: an InputStream over an AudioData's bytes.
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {
    public AudioDataStream(AudioData data) {
        super(data.buffer);
    }
}
