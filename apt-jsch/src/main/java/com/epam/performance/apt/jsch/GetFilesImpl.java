/*
 * Copies one remote file over SSH into a local directory and resumes a partial download when the
 * local copy matches the start of the remote file. On its first call, action builds a HostSession
 * from the host's key credentials and keeps it for later calls. Each call then opens its own
 * connected Session and compares the MD5 of the local file with the MD5 of the same-length remote
 * prefix, both read through exec channels. It then streams the remaining bytes from a remote dd
 * and appends them to the local file. The result is true only when that dd exits with status 0;
 * any JSch, I/O or interrupt error is logged and gives false.
 */
package com.epam.performance.apt.jsch;

import com.epam.performance.apt.RemoteToLocal;
import com.epam.performance.ssh.SSHHost;
import com.epam.performance.utils.MD5Sum;
import com.epam.performance.utils.trier.Args;
import com.epam.performance.utils.trier.MultiThreadedRetrier;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetFilesImpl extends MultiThreadedRetrier<RemoteToLocal> {

    /**
     * Built on the first action call and reused by later calls; every call still gets its own
     * Session from it.
     */
    private HostSession hostSession = null;

    public GetFilesImpl(Integer threadPerHost, Integer retryCount, Integer interval, Args<RemoteToLocal> args) {
        super(threadPerHost, retryCount, interval, args);
    }

    @Override
    public Boolean action(RemoteToLocal args) {
        // A JSchException here, for example from an unreadable key file, fails this attempt before
        // any connection is made.
        if (this.hostSession == null) {
            try {
                SSHHost host = args.getRemoteHost();
                hostSession = new HostSession(host.getHostname(), host.getSSHPort(), host.getUsername(), host.getKeyFilename(), host.getKeyPassphrase());
            } catch (JSchException ex) {
                LOG.log(Level.SEVERE, null, ex);
                return false;
            }
        }

        FileOutputStream fos = null;
        Session s = null;
        try {

            // A fresh Session is used for each call and is disconnected in the finally block on
            // every path, including the early return below.
            s = hostSession.getSession();
            s.connect();

            // getName keeps only the last path element, so a source that is empty or ends in a
            // separator gives "" and the attempt fails.
            String fileName = new File(args.getFrom()).getName();
            if (fileName.isEmpty()) {
                return false;
            }
            File toDir = new File(args.getTo());
            // The result of mkdirs is ignored; if the directory is missing, createNewFile later
            // throws an IOException, which is logged as a failure.
            toDir.mkdirs();
            File toFile = new File(toDir, fileName);

            // the remote path is placed inside single quotes in a shell command
            String quotedFrom = args.getFrom().replace("'", "'\\''");

            // The number of bytes already held locally, which the remote dd skips; it stays 0 for
            // a full download.
            long fileOffest = 0l;

            if (toFile.exists()) {
                if (toFile.length() > 1024) { // no need to try to resume files less than 1k
                    fileOffest = toFile.length();
                    // The whole local file is hashed, and the result is matched against the remote
                    // hash of exactly that many leading bytes.
                    FileInputStream fis = new FileInputStream(toFile);
                    String lMD5;
                    try {
                        lMD5 = new MD5Sum(fis).getMD5Sum();
                    } finally {
                        fis.close();
                    }
                    ChannelExec c = (ChannelExec) s.openChannel("exec");
                    // Hashes the first fileOffest bytes of the remote file, counted in bytes over
                    // 64k blocks, and prints only the hash field. For example, a 5000-byte local
                    // file gives count=5000.
                    c.setCommand("dd if='" + quotedFrom + "' bs=64k count=" + fileOffest + " iflag=count_bytes 2>/dev/null | md5sum -b | { read first rest ; echo $first ; }");
                    InputStream instr = c.getInputStream();
                    c.connect();
                    byte[] buf = new byte[64];
                    int bufread;
                    StringBuilder rMD5 = new StringBuilder();
                    while ((bufread = instr.read(buf, 0, buf.length)) != -1) {
                        rMD5.append(new String(buf, 0, bufread));
                    }
                    if (!c.isClosed()) {
                        c.disconnect();
                    }
                    // trim drops echo's newline. A mismatch means the local bytes are not a prefix
                    // of the remote file, so the file is emptied and fetched again from offset 0.
                    if (!lMD5.equalsIgnoreCase(rMD5.toString().trim())) {
                        toFile.delete();
                        toFile.createNewFile();
                        fileOffest = 0l;
                    }

                } else {
                    // Files of 1024 bytes or less are recreated empty and fetched in full.
                    toFile.delete();
                    toFile.createNewFile();
                }
            } else {
                toFile.createNewFile();
            }

            // Append mode places resumed bytes after the kept prefix; after a reset the file is
            // empty, so appending acts as a fresh write.
            fos = new FileOutputStream(toFile, true);
            ChannelExec c = (ChannelExec) s.openChannel("exec");
            StringBuilder cmd = new StringBuilder();
            cmd.append("dd if='");
            cmd.append(quotedFrom);
            cmd.append("' bs=");

            // fileOffest bytes are skipped, so the output starts at that offset. For example,
            // offset 5000 skips bytes 0 to 4999.
            if (fileOffest > 0) {
                cmd.append("8k skip=").append(fileOffest).append(" iflag=skip_bytes");
            } else {
                cmd.append("8k");
            }
            // dd's stderr is discarded, so remote errors show up only in the exit status.
            cmd.append(" 2>/dev/null");

            c.setCommand(cmd.toString());
            InputStream instr = c.getInputStream();
            c.connect();

            byte[] buf = new byte[16384];
            int bufread;
            while ((bufread = instr.read(buf, 0, buf.length)) != -1) {
                fos.write(buf, 0, bufread);
            }
            // The exit status arrives with the channel's close, so it is read only after that.
            while (!c.isClosed()) {
                Thread.sleep(100);
            }
            c.disconnect();
            // A non-zero status, such as a missing remote file, returns false even though the
            // local file may already have been created.
            return c.getExitStatus() == 0;
        } catch (JSchException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            // The session is disconnected before the stream is closed, and both happen whether the
            // call succeeds or fails.
            if (s != null) {
                s.disconnect();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
        return false;
    }

    @Override
    public String actionDescription(RemoteToLocal args) {
        // Label text for this transfer, built from the source path and the remote host name.
        return "Copying file '" + args.getFrom() + "' from '" + args.getRemoteHost().getHostname() + "'.";
    }
    private static final Logger LOG = Logger.getLogger(GetFilesImpl.class.getName());
}
