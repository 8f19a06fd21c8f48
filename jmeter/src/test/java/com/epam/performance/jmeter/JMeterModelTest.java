/*
 * Unit tests of two configuration types, without SSH: JMTestFile built from a folder or from a zip
 * path, and JMHost refusing a second agent on a port already used. The folder case checks the zip
 * it builds, its entry names and order, and that its MD5 repeats. The zip case checks that the
 * bytes pass through unchanged. An empty folder and a nonexistent zip both give a null stream.
 */
package com.epam.performance.jmeter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JMeterModelTest {

    @Test
    void testFileZipsAFolderRepeatablyAndReadsAZipUnchanged(@TempDir Path tmp) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("extras/data"));
        Files.write(dir.resolve("users.csv"), "u1\n".getBytes());
        Files.write(tmp.resolve("extras/plan.txt"), "p".getBytes());
        // Folder given and no zip: the file name is the folder's name plus .zip.
        JMTestFile zipped = new JMTestFile(tmp.resolve("extras").toString(), null);
        assertEquals("extras.zip", zipped.getFilename());
        List<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped.getStream().toByteArray()))) {
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                names.add(ze.getName());
            }
        }
        // Entry names are relative to the folder, use / separators and come in this order.
        assertEquals(Arrays.asList("data/users.csv", "plan.txt"), names);
        // A second JMTestFile of the same folder gives the same MD5, so the built zip is identical
        // each time.
        assertEquals(zipped.getMD5sum(), new JMTestFile(tmp.resolve("extras").toString(), null).getMD5sum());

        Path zip = Files.write(tmp.resolve("jm.zip"), zipped.getStream().toByteArray());
        // Zip path given and no folder: the name is the zip's file name and the bytes are returned
        // unchanged.
        JMTestFile read = new JMTestFile(null, zip.toString());
        assertEquals("jm.zip", read.getFilename());
        assertArrayEquals(Files.readAllBytes(zip), read.getStream().toByteArray());

        JMTestFile empty = new JMTestFile(Files.createDirectory(tmp.resolve("empty")).toString(), null);
        // An empty folder gives neither a stream nor a name.
        assertNull(empty.getStream());
        assertNull(empty.getFilename());
        assertNull(new JMTestFile(null, tmp.resolve("missing.zip").toString()).getStream());
    }

    @Test
    void hostRefusesASecondAgentOnTheSamePort() throws Exception {
        JMHost host = new JMHost() {
        };
        host.addAgent(agent("1099"));
        host.addAgent(agent("1100"));
        assertThrows(JMConfigurationException.class, () -> host.addAgent(agent("1099")));
        // The refused third agent is not added, so the count stays 2.
        assertEquals(2, host.getAgents().size());
    }

    private static JMAgent agent(String port) {
        // Only the port is set, so the agents here differ by port alone.
        return new JMAgent() {
            {
                setPort(port);
            }
        };
    }
}
