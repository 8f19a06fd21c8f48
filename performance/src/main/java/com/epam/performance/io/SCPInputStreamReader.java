/*
 * Receives files and directories from an SCP sender into a local folder, acting as the sink side
 * of the protocol. processF answers records with zero bytes. A C record carries a file's size and
 * name followed by its raw bytes, and a D record opens a subdirectory handled by a recursive call.
 * A T record holds times applied to the next entry, and E closes the current directory. Every
 * entry name passes through resolveChild before anything is created, and a nonzero status byte
 * after file data becomes an IOException carrying the sender's text.
 */
package com.epam.performance.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class SCPInputStreamReader extends Reader {

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds parent/name but rejects it unless its canonical path lies under the canonical parent,
     * or under the working directory when parent is null. Path.startsWith compares whole
     * components: with parent /data/out, ../x resolves to /data/x and ../outer to /data/outer, and
     * both throw.
     */
    private static File resolveChild(File parent, String name) throws IOException {
        File child = new File(parent, name);
        File base = (parent == null ? new File("") : parent).getAbsoluteFile().getCanonicalFile();
        File target = child.getAbsoluteFile().getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid scp entry name: " + name);
        }
        return child;
    }

    /**
     * Handles one directory level and returns the code that ended it: 'E' when the sender closes
     * the level, -1 when the stream ends.
     */
    public static int processF(InputStream input, OutputStream output, File parent) throws IOException {
        long filesize;
        long modificationTime;          // sec
        long modificationTimeMicro;     // microsec
        long accessTime;                // sec
        long accessTimeMicro;           // microsec
        byte[] buf = new byte[8192];
        StringBuilder ecode;

        modificationTime = 0;
        modificationTimeMicro = 0;
        accessTime = 0;
        accessTimeMicro = 0;
        // Set by a T record and cleared once the next C or D entry is stamped, so times apply to
        // one entry only.
        Boolean timeSet = false;

        // Tells the sender this side is ready; in a nested call it also acknowledges the D header
        // that started it.
        output.write(0);
        output.flush();
        int code;
        while ((code = input.read()) != -1) {
            switch (code) {
                case 'C':
                    // Skips the permission field, five bytes of mode digits and space; the mode is
                    // not applied.
                    new DataInputStream(input).readFully(new byte[5]);
                    filesize = 0L;
                    // Read File Size up to the space
                    for (int ch = input.read(); ch != ' '; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (File Size).");
                        }
                        // Decimal accumulation: for "1234 " the value goes 1, 12, 123, 1234 and
                        // the space stops the loop.
                        filesize = filesize * 10L + (ch - '0');
                    }
                    // Next, read File Name as one long string
                    ByteArrayOutputStream filename = new ByteArrayOutputStream();
                    for (int ch = input.read(); ch != '\n'; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (File Name).");
                        }
                        // Name bytes are collected as sent and decoded as UTF-8 below.
                        filename.write(ch);
                    }
                    // Acknowledge the header
                    output.write(0);
                    output.flush();
                    // Read the contents
                    File file = resolveChild(parent, filename.toString("UTF-8"));
                    FileOutputStream fos = new FileOutputStream(file);
                    int count;
                    try {
                        // Never requests more than the bytes still owed, so the status byte after
                        // the data stays in the stream; 10000 bytes arrive as 8192 then 1808. The
                        // int cast is exact since the minimum is at most 8192.
                        while (filesize > 0 && (count = input.read(buf, 0, (int) Math.min(filesize, buf.length))) != -1) {
                            fos.write(buf, 0, count);
                            filesize -= count;
                        }
                    } finally {
                        fos.close();
                    }
                    // Seconds from the T record become milliseconds here.
                    if (timeSet) {
                        file.setLastModified(modificationTime * 1000L);
                        timeSet = false;
                    }
                    if (filesize > 0) {
                        throw new IOException("Unexpected end of stream (File Transfer).");
                    }
                    // A status byte follows the data: zero means success, and a positive value
                    // starts a message that is read to the newline and thrown. End of stream (-1)
                    // is not an error here; the loop then reads -1 and returns.
                    if ((code = input.read()) > 0) {
                        ecode = new StringBuilder();
                        ecode.append((char) code);
                        for (int ch = input.read(); ch != '\n'; ch = input.read()) {
                            if (ch < 0) {
                                throw new IOException("Unexpected end of stream (Error Message).");
                            }
                            ecode.append((char) ch);
                        }
                        throw new IOException(ecode.toString());
                    }
                    break;
                case 'D':
                    new DataInputStream(input).readFully(new byte[5]);
                    filesize = 0L;
                    // Read Directory Size up to the space
                    for (int ch = input.read(); ch != ' '; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (Directory Size).");
                        }
                        filesize = filesize * 10L + (ch - '0');
                    }
                    // Next, read directory Name as one long string
                    ByteArrayOutputStream dirname = new ByteArrayOutputStream();
                    for (int ch = input.read(); ch != '\n'; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (Directory Name).");
                        }
                        dirname.write(ch);
                    }
                    // Create the directory
                    File dir = resolveChild(parent, dirname.toString("UTF-8"));
                    dir.mkdirs();
                    // The recursive call acknowledges this header and consumes records up to the
                    // matching E, so the directory's files land inside dir before its time is set.
                    processF(input, output, dir);
                    if (timeSet) {
                        dir.setLastModified(modificationTime * 1000L);
                        timeSet = false;
                    }
                    break;
                case 'T':
                    // Read Modification Time
                    modificationTime = 0;
                    // A T record holds four decimal fields, modification seconds and microseconds
                    // then access seconds and microseconds, the last ending at the newline.
                    for (int ch = input.read(); ch != ' '; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (Modification Time).");
                        }
                        modificationTime = modificationTime * 10L + (ch - '0');
                    }
                    // Read Modification Time Microseconds
                    modificationTimeMicro = 0;
                    for (int ch = input.read(); ch != ' '; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (Modification Time Microseconds).");
                        }
                        modificationTimeMicro = modificationTimeMicro * 10L + (ch - '0');
                    }
                    // Read Access Time
                    accessTime = 0;
                    for (int ch = input.read(); ch != ' '; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (Access Time).");
                        }
                        accessTime = accessTime * 10L + (ch - '0');
                    }
                    // Read Access Time Microseconds
                    accessTimeMicro = 0;
                    for (int ch = input.read(); ch != '\n'; ch = input.read()) {
                        if (ch < 0) {
                            throw new IOException("Unexpected end of stream (Access Time Microseconds).");
                        }
                        accessTimeMicro = accessTimeMicro * 10L + (ch - '0');
                    }
                    timeSet = true;
                    break;
                case 'E':
                    // Consumes the newline after E and returns unacknowledged; the enclosing
                    // level's zero byte after its D case answers it.
                    input.read();
                    return code;
                default:
                    throw new IOException("Unexpected scp mode.");
            }
            // Acknowledges each C, D and T record after it is fully handled.
            output.write(0);
            output.flush();
        }
        return code;
    }
}
