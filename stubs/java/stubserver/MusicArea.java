/*
 * Stand-in for the music streams (part of the local server): the tracks under
 * downloads.example/files/music/ listed in stubs/data/music.txt. Each answer is a short audio file
 * made on the spot: three seconds of the track's own tone as a WAV (8 kHz, 8-bit mono).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MusicArea {
    static final int RATE = 8000, SECONDS = 3;

    static void register(LocalServer s) throws IOException {
        for (String line : LocalServer.read("music.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) continue;
            final int hz = Integer.parseInt(f[1]);
            s.route("downloads.example/files/music/" + f[0], r -> new LocalServer.Answer(200, "audio/wav", wav(hz)));
        }
    }

    /** A WAV file of SECONDS of a sine tone at hz. */
    static byte[] wav(int hz) {
        int n = RATE * SECONDS;
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.write(head.array(), 0, 44);
        for (int i = 0; i < n; i++) out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / RATE)));
        return out.toByteArray();
    }
}
