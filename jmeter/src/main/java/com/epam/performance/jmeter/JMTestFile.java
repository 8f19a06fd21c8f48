/*
 * Holds one test payload in memory: either the raw bytes of a single file, or a ZIP archive built
 * from the regular files under a directory, together with a file name for it. The constructor does
 * all the reading up front and stores the result in the final stream and filename fields. Both
 * fields stay null when the directory holds no files or when an IOException other than
 * FileNotFoundException occurs. getMD5sum hashes the buffered bytes on its first call and caches
 * the lowercase hex digest.
 */
package com.epam.performance.jmeter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JMTestFile {

    /**
     * Cached digest; stays null until getMD5sum runs with a non-null stream.
     */
    private String md5sum = null;
    private final ByteArrayOutputStream stream;
    private final String filename;

    public String getMD5sum() {
        // The digest is computed at most once, while the cache is still null; when stream is null
        // the method returns null.
        if (stream != null && md5sum == null) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
                md.update(stream.toByteArray(), 0, stream.size());
                md5sum = bytesToHex(md.digest());
            } catch (NoSuchAlgorithmException ex) {
                // This fixed marker string is cached and returned in place of a digest.
                md5sum = "MD5NoSuchAlgorithmException";
            }
        }
        return md5sum;
    }

    public ByteArrayOutputStream getStream() {
        return stream;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * A non-null dir selects directory mode and zip is ignored; when dir is null, zip is the path
     * of a single file that is loaded byte for byte.
     */
    public JMTestFile(String dir, String zip) {
        ByteArrayOutputStream stream = null;
        String filename = null;

        try {
            byte[] buf = new byte[8192];

            if (dir == null) {
                File f = new File(zip);
                FileInputStream fis = new FileInputStream(f);
                filename = f.getName();
                stream = new ByteArrayOutputStream();
                int bufread;
                try {
                    while ((bufread = fis.read(buf, 0, buf.length)) != -1) {
                        stream.write(buf, 0, bufread);
                    }
                } finally {
                    fis.close();
                }
            } else {
                File f = new File(dir);
                List<File> filesToZIP = getFileList(f, null);
                if (filesToZIP.size() > 0) {
                    // The archive is named after the directory, e.g. a directory named tests gives
                    // tests.zip.
                    filename = f.getName() + ".zip";
                    stream = new ByteArrayOutputStream();
                    ZipOutputStream zos = new ZipOutputStream(stream);
                    try {
                        // Sorting by path makes the entry order independent of the order listFiles
                        // returns.
                        Collections.sort(filesToZIP);
                        for (File f2zip : filesToZIP) {
                            FileInputStream fiszip = null;
                            try {
                                int bufread;
                                fiszip = new FileInputStream(f2zip);
                                // Entry names are paths relative to the directory, e.g.
                                // dir/a/b.jmx becomes a/b.jmx.
                                ZipEntry ze = new ZipEntry(f.toURI().relativize(f2zip.toURI()).getPath());
                                ze.setTime(f2zip.lastModified());
                                ze.setSize(f2zip.length());
                                zos.putNextEntry(ze);
                                while ((bufread = fiszip.read(buf, 0, buf.length)) != -1) {
                                    zos.write(buf, 0, bufread);
                                }
                                zos.closeEntry();
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                            } finally {
                                if (fiszip != null) {
                                    fiszip.close();
                                }
                            }
                        }
                    } finally {
                        zos.close();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            // Any other I/O error discards the partial output, so the object reports no payload
            // and no name.
            stream = null;
            filename = null;
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }

        this.stream = stream;
        this.filename = filename;
    }

    /**
     * Walks depth-first and adds every regular file under f, or f itself if it is a file, to one
     * shared list that is created on the outermost call.
     */
    private List<File> getFileList(File f, List list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        if (f.isFile()) {
            list.add(f);
        }
        if (f.isDirectory()) {
            for (File innerFile : f.listFiles()) {
                this.getFileList(innerFile, list);
            }
        }
        return list;
    }

    private String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, high nibble first: 0xA3 gives v >>> 4 = 10
        // (a) and v & 0x0F = 3, so "a3".
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
