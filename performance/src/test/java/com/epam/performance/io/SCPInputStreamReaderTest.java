/*
 * Tests SCPInputStreamReader.processF, which reads the source side of the SCP protocol from one
 * stream, answers on the other and writes files under a target folder. One test drives a real scp
 * process in source mode, recursive and with times preserved, and checks content, a non-ASCII name
 * and a modification time. The other feeds a hand-written header whose name leads out of the
 * folder and expects an IOException.
 */
package com.epam.performance.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SCPInputStreamReaderTest {

    @Test
    void receivesATreeFromRealScp(@TempDir Path tmp) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/sub"));
        byte[] big = new byte[9000];
        new Random(1).nextBytes(big);
        Files.write(src.resolve("big.bin"), big);
        File named = Files.write(tmp.resolve("src/résumé.txt"), "hi".getBytes()).toFile();
        named.setLastModified(1_500_000_000_000L);
        // -f makes scp the source, writing the protocol to its stdout; -r recurses and -p sends
        // modification times.
        Process scp = new ProcessBuilder("scp", "-prf", tmp.resolve("src").toString()).start();
        File to = Files.createDirectory(tmp.resolve("to")).toFile();

        SCPInputStreamReader.processF(scp.getInputStream(), scp.getOutputStream(), to);

        assertEquals(0, scp.waitFor());
        assertArrayEquals(big, Files.readAllBytes(to.toPath().resolve("src/sub/big.bin")));
        File got = new File(to, "src/résumé.txt");
        assertEquals("hi", new String(Files.readAllBytes(got.toPath())));
        // 1 500 000 000 000 ms survives because scp -p sends whole seconds and this value has no
        // fraction of a second.
        assertEquals(1_500_000_000_000L, got.lastModified());
    }

    @Test
    void refusesAnEntryNameLeavingTheFolder(@TempDir Path tmp) {
        // An SCP file header: mode 0644, one byte, name ../x, then that byte and a zero status
        // byte.
        byte[] stream = "C0644 1 ../x\nx\0".getBytes(StandardCharsets.UTF_8);
        File to = tmp.resolve("to").toFile();
        assertThrows(IOException.class, () -> SCPInputStreamReader.processF(
                new ByteArrayInputStream(stream), new ByteArrayOutputStream(), to));
        // tmp/x is where ../x from the target folder would land; it must not exist after the
        // refusal.
        assertFalse(tmp.resolve("x").toFile().exists());
    }
}
