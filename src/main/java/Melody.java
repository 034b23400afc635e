/*
 * Reads a melody description from a URL as printable characters, turns it into per-voice
 * waveforms, envelopes and note grids, and renders the whole piece into the byte array rawAudio.
 * The constructor works in order: it builds the output lookup table and the 72-entry pitch table,
 * parses the header and voices through getFileByte, then calls make. make mixes each sounding
 * voice into one sample per time step and maps the mixed level through audioTable to a byte.
 */
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class Melody {
    int voices;
    int bufPos;
    int bufLength;
    int barLength;
    int lastBar;
    int speed;
    double scale;
    
    InputStream soundStream;
    InputStream fileInput;
    byte[] fileBuffer;
    byte tempByte;
    /**
     * Rows 0..voices-1 hold a note's duration in the slot where it starts, and rows
     * voices..2*voices-1 hold its pitch index; other entries stay 0.
     */
    byte[][] noteData;
    double[][] waveforms;
    double[][] envelopes;
    double[] frequencies;
    byte[] audioTable;
    public byte[] rawAudio;
    boolean ready;
    boolean playing;

    Melody(final URL url) {
        this.fileBuffer = new byte[2048];
        this.frequencies = new double[72];
        this.audioTable = new byte[16384];
        this.playing = false;
        this.fixAudioBytes();

        // Setup frequencies
        int index = 0;
        while (index < 36) {
            // Two runs of 36 semitone steps from different base frequencies fill the 72 pitch
            // indices.
            this.frequencies[index] = 123.4708 * Math.pow(2.0, index / 12.0);
            this.frequencies[index + 36] = 195.9977 * Math.pow(2.0, index / 12.0);
            ++index;
        }

        // Setup music file
        this.bufPos = 0;
        this.bufLength = 0;
        try {
            final URLConnection urlc = url.openConnection();
            urlc.connect();
            this.fileInput = urlc.getInputStream();
        } catch (Exception ex) {}
        this.barLength = this.getFileByte();
        this.speed = this.getFileByte() + 15;
        this.lastBar = 64 * this.getFileByte();
        this.lastBar += this.getFileByte();
        this.scale = (64.0 * this.getFileByte() + this.getFileByte()) * 0.00024414;

        this.voices = 0;
        this.tempByte = this.getFileByte();

        // Bytes below 8 are counted as voices; the first byte of 8 or more ends the count and is
        // consumed.
        while (this.tempByte < 8) {
            ++this.voices;
            this.tempByte = this.getFileByte();
        }

        this.noteData = new byte[this.voices * 2][this.barLength * this.lastBar];
        this.waveforms = new double[this.voices][64];
        this.envelopes = new double[this.voices][64];

        // Read waveform, envelope and notes of each voice
        int voice = 0;
        while (voice < this.voices) {
            int slot = 0;
            while (slot < this.barLength * this.lastBar) {
                this.noteData[voice][slot] = 0;
                ++slot;
            }
            index = 0;
            while (index < 64) {
                // Byte b becomes (b-30)*0.03333, so 30 gives 0 and 60 gives about 1.0.
                this.waveforms[voice][index] = (this.getFileByte() - 30.0) * 0.03333;
                ++index;
            }
            index = 0;
            while (index < 64) {
                this.envelopes[voice][index] = 64.0 * this.getFileByte() + this.getFileByte();
                ++index;
            }
            int position = 0;
            while (position < this.barLength * this.lastBar) {
                final byte pitch = this.getFileByte();
                final byte duration = this.getFileByte();
                // A non-positive duration would never advance position, so it is rejected instead
                // of looping forever.
                if (duration <= 0) {
                    throw new IllegalStateException("Invalid note duration in melody data");
                }
                // Pitches of 72 and above leave the slot empty, a rest that still uses up its
                // duration.
                if (pitch < 72) {
                    this.noteData[voice][position] = duration;
                    this.noteData[voice + this.voices][position] = pitch;
                }
                position += duration;
            }
            ++voice;
        }

        try { this.fileInput.close(); } catch (Exception ex) {}

        // Generate audio byte array
        this.make();
        this.ready = true;
    }
    
    /**
     * Returns the next byte at or above 32, minus 32, refilling fileBuffer when it is used up;
     * byte is signed, so values from 128 up are negative and skipped like control characters.
     */
    private byte getFileByte() {
        this.tempByte = 0;
        while (this.tempByte < 32) {
            if (this.bufPos >= this.bufLength) {
                if (this.fileInput == null) {
                    throw new IllegalStateException("Melody data is not available");
                }
                try {
                    this.bufLength = this.fileInput.read(this.fileBuffer);
                } catch (Exception ex) {
                    this.bufLength = -1;
                }
                if (this.bufLength < 0) {
                    throw new IllegalStateException("Unexpected end of melody data");
                }
                this.bufPos = 0;
            }
            this.tempByte = this.fileBuffer[this.bufPos++];
        }
        return (byte)(this.tempByte - 32);
    }

    /**
     * Fills audioTable around centre 8192 in eight segments whose widths double (31, 64, 128, ...)
     * while the rising shift halves the slope, so each spans 16 values; e.g. offset 1 gives 255
     * and offset 32 gives 239. Negative offsets store the mirrored entry with its top bit cleared.
     */
    private void fixAudioBytes() {
        int stride = 32;
        int shift = 1;
        int index = 1;
        int limit = 32;
        int base = 255;
        int start = 0;
        int segment = 0;
        while (segment < 8) {
            while (index < limit) {
                this.audioTable[8192 + index] = (byte)(base - (index - start >>> shift));
                this.audioTable[8192 - index] = (byte)(this.audioTable[8192 + index] & 0x7F);
                ++index;
            }
            ++shift;
            base -= 16;
            stride *= 2;
            start = limit;
            limit += stride;
            ++segment;
        }
        this.audioTable[8192] = -1;
    }
    
    public void make() {
        final double[] phase = new double[this.voices];
        final double[] envPos = new double[this.voices];
        double nextTime = 0.0;
        final double[] step = new double[this.voices];
        final int[] noteCount = new int[this.voices];
        // Each sample advances time by timeStep and each slot by 1/barLength, so a bar lasts
        // 1/timeStep samples; e.g. speed 25 gives 20000 samples per bar.
        final double timeStep = 2.0E-6 * this.speed;
        this.rawAudio = new byte[(int)(this.lastBar / timeStep) + 2];
        final double barStep = 1.0 / this.barLength;
        double barEnd = 0.0;
        int index = 0;
        int slot = 0;
        while (slot < this.lastBar * this.barLength) {
            int voice = 0;
            while (voice < this.voices) {
                // Counts start at 0 and drop every slot, so a note of duration d set at slot s
                // sounds through slot s+d-1.
                --noteCount[voice];
                if (this.noteData[voice][slot] > 0) {
                    noteCount[voice] = this.noteData[voice][slot];
                    // step is waveform entries advanced per sample, proportional to the frequency;
                    // the envelope restarts with each new note.
                    step[voice] = this.frequencies[this.noteData[voice + this.voices][slot]] * 0.008;
                    envPos[voice] = 0.0;
                }
                ++voice;
            }
            barEnd += barStep;
            while (nextTime < barEnd) {
                double sample = 0.0;
                int current = 0;
                while (current < this.voices) {
                    if (noteCount[current] > 0) {
                        sample += this.waveforms[current][(int)phase[current]] * this.envelopes[current][(int)envPos[current]];
                        phase[current] += step[current];
                        if (phase[current] >= 64.0) {
                            phase[current] -= 64.0;
                        }
                        // The envelope advances 0.015 entries per sample and holds at entry 63
                        // after 4200 samples.
                        envPos[current] += 0.015;
                        if (envPos[current] > 63.0) {
                            envPos[current] = 63.0;
                        }
                    }
                    ++current;
                }
                // The mixed level is scaled, offset to the table centre and clamped into 0..16383
                // before lookup.
                int level = 8192 + (int)(sample * this.scale);
                level = Math.max(0, Math.min(this.audioTable.length - 1, level));
                this.rawAudio[index] = this.audioTable[level];
                nextTime += timeStep;
                ++index;
            }
            ++slot;
        }
    }
}
