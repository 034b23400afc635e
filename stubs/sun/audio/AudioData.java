// Stands in for the JDK's removed sun.audio.AudioData: the bytes of a sound, 8 kHz 8-bit mono mu-law.
package sun.audio;

public class AudioData {
    final byte[] buffer;

    public AudioData(byte[] buffer) {
        this.buffer = buffer;
    }
}
