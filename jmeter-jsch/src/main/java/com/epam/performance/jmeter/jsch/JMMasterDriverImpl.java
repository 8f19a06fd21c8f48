/*
 * Runs a JMeter test on a remote master host over SSH with JSch and later fetches its results.
 * startRemote sends one shell command that clears the master directory, receives the test script
 * through `scp -t`, and starts a background bash script. That script runs JMeter in non-GUI mode,
 * renames and filters the result file, and deletes the PID file; its output goes to out.log and
 * its PID to jmeter.pid. The method then reads that PID and follows out.log with tail until the
 * process ends, reconnecting when the connection drops. getResultsRemote opens its own session and
 * copies the remote Results tree with `scp -rf` into a local directory.
 */
package com.epam.performance.jmeter.jsch;

import com.epam.performance.io.SCPInputStreamReader;
import com.epam.performance.jmeter.JMConfiguration;
import com.epam.performance.jmeter.JMHost;
import com.epam.performance.jmeter.JMMasterDriver;
import com.epam.performance.jmeter.JMRunTimeException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class JMMasterDriverImpl extends JMMasterDriver{
    
    /**
     * The configuration goes to the superclass, whose inherited `configuration` field supplies the
     * master settings and the host map used by both methods.
     */
    public JMMasterDriverImpl(JMConfiguration configuration) {
        super(configuration);
    }  

    @Override
    protected void startRemote() throws JMRunTimeException {
        
        // Only the plain file name is used on the remote side, while the local path is read for
        // the upload size and bytes.
        File fjmScriptFileName = new File(configuration.getMaster().getScriptFilename());         
        JMHost masterHost = configuration.getHosts().get(configuration.getMaster().getHostAlias());
        
        StringBuilder cmd = new StringBuilder();
        // The order matters: `scp -t` runs first and takes the uploaded script from the channel
        // input, and only after it exits is the background job started. An example of the agent
        // flag: agents "h1,h2" with leave-running off add " -Rh1,h2 -X", and no agents add
        // nothing. With prefix "run1_", a non-empty filter and result name "res.jtl", the file
        // becomes run1_Full_res.jtl, and grep -v writes the lines that do not match to
        // run1_Filtered_res.jtl.
        cmd.append("")
            //Initialize variables
            .append("ENGINE_DIR=$(cd \"").append(masterHost.getEngineDir()).append("\" ; pwd) ; ")//convert to absolute path
            .append("JMETER_DIR=\"${ENGINE_DIR}/").append(JMETER_DIR).append("\" ; ")
            .append("JMETER_RESFILE_NAME=").append(configuration.getMaster().getResultFilename()).append(" ; ")
            .append("JMETER_MASTER_DIR=\"${ENGINE_DIR}/").append(JMMASTER_DIR).append("\" ; ")
            .append("mkdir -p \"${JMETER_MASTER_DIR}\" ; rm -rf \"${JMETER_MASTER_DIR}\"/* ; ")
            .append("JMETER_EXTRAS=\"${JMETER_DIR}/").append(EXTRAS_DIR).append("/\" ; ")
            .append("scp -t \"${JMETER_EXTRAS}\" ; ") //Prepare to receive JMeter script file over SCP
            .append("PID_FILE=\"${JMETER_MASTER_DIR}/jmeter.pid\" ; ")
            .append("OUTPUT_FILE=\"${JMETER_MASTER_DIR}/out.log\" ; ")
            .append("{ nohup bash -s <<ENDOFSCRIPT; { ")  
            .append("{ ")//Command to start 
                .append("JMETER_BIN=$(find \"${JMETER_DIR}\" -name jmeter.properties -execdir pwd \\; 2>/dev/null) ; ")//JMeter start location
                .append("RESULT_DIR=\"${JMETER_MASTER_DIR}/Results/$(date +%Y-%m-%d_%H-%M-%S)\" ; ")               
                .append("mkdir -p \"${RESULT_DIR}\" ; ")//Create results directory
                .append("chmod +x \"${JMETER_BIN}/jmeter\" ; sleep 2 ; ")//TODO: Investigate
                .append("S=$(date +%s) ; ") //Get start time
                .append("export JVM_ARGS=\"").append(configuration.getMaster().getJVMArgs())
                .append(configuration.getPlugins().getStream()==null?"":" -Dsearch_paths=${JMETER_DIR}/Plugins").append("\" ; ")
                .append("{ ")
                    .append("cd \"${JMETER_EXTRAS}\" && \"${JMETER_BIN}/jmeter\" -j \"${RESULT_DIR}/${S}_jmeter.log\" ") //Run JMeter in non-GUI mode from the extras directory
                        .append(configuration.getMaster().getMasterStartParams()).append(" ")
                        .append("-l \"${RESULT_DIR}/${JMETER_RESFILE_NAME}\" -n -t \"")
                        .append(fjmScriptFileName.getName()).append("\"")
                        .append(jmMasterAgents==null||jmMasterAgents.isEmpty()?"":" -R" + jmMasterAgents + (configuration.getMaster().getLeaveAgentsRunning()?"":" -X")) //Set the distributed machines (used only when exist)
                    .append(" || (echo \"Failed. Testrun execution failure.\" && exit 1) ; ")      
                .append("} && ")
                .append("E=$(date +%s) ; ") //Get end time
            .append("} ")    
            .append("&& ") 
            .append("{ ").append("JMETER_RESFILE_PREFIX=\"").append(configuration.getMaster().getResultFilenamePrefix()).append("\" ; ") //Assign result fullname prefix 
                .append("JMETER_RESFILE_FILTER=\"").append(configuration.getMaster().getFilter().isEmpty()?"":"Full_").append("\" ; ") //Mark the full result when a filter is set
                .append("JMETER_FULLRESFILE_NAME=\"${RESULT_DIR}/${JMETER_RESFILE_PREFIX}${JMETER_RESFILE_FILTER}${JMETER_RESFILE_NAME}\" ; ") //Now assign fullname as it would be used further
                .append("( test -z ${JMETER_RESFILE_PREFIX} && test -z ${JMETER_RESFILE_FILTER} ) || mv \"${RESULT_DIR}/${JMETER_RESFILE_NAME}\" \"${JMETER_FULLRESFILE_NAME}\" ; ") //Rename result file if prefix or filter is set
                .append("test -n \"${JMETER_RESFILE_FILTER}\" && grep -v -E \"").append(configuration.getMaster().getFilter()).append("\" \"${JMETER_FULLRESFILE_NAME}\" > \"${RESULT_DIR}/${JMETER_RESFILE_PREFIX}Filtered_${JMETER_RESFILE_NAME}\" ; ") //Create filtered result if needed
                .append("} ; ")
                .append("rm -r ${PID_FILE} ; ") //Delete PID file
            .append("} ; \n")
            .append("ENDOFSCRIPT\n") //Pass script as stdin, means run without script file creation
            .append(" } > ${OUTPUT_FILE} 2>&1 & echo $! > ${PID_FILE} ; ");  //write PID
         //all stdout write into the file out.log, write down PID   

        JSch jsch=new JSch();
        Session session = null;
        try{

            // Host keys are checked against the local user's ~/.ssh/known_hosts, and the host's
            // key file and passphrase are added as the identity.
            jsch.setKnownHosts(System.getProperty("user.home")+"/.ssh/known_hosts");  
            jsch.addIdentity(masterHost.getKeyFilename(), masterHost.getKeyPassphrase());
                        
            session=jsch.getSession(masterHost.getUsername(), masterHost.getHostname(), masterHost.getSSHPort());  
            // Public-key authentication is tried first, then keyboard-interactive, then password.
            session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
            
            session.connect();
                        
            ChannelExec channel=(ChannelExec)session.openChannel("exec");
   
            
            channel.setCommand(cmd.toString());
            
            // Both streams are taken before connect so that no early output from the remote
            // command is lost.
            InputStream instr=channel.getInputStream();
            OutputStream outstr=channel.getOutputStream();            
            
            getOutputStream().println(masterHost.getAlias() + ": Uploading JMeter script " + fjmScriptFileName.getName());
            channel.connect();
            
            //Transfer Script file over SCP
            
            String command="C0644 " + fjmScriptFileName.length()+" "+ fjmScriptFileName.getName() + "\n";  
            // This is the SCP file header, giving mode 0644, the byte size and the name: for a
            // 1234-byte plan.jmx it is "C0644 1234 plan.jmx\n". The raw file bytes follow it, and
            // then a single zero byte ends the transfer.
            outstr.write(command.getBytes());
            outstr.flush();

            byte[] buf = new byte[8192];            
            FileInputStream fis=new FileInputStream(fjmScriptFileName);   
            int bufread;
            try{
                while ((bufread = fis.read(buf, 0, buf.length)) != -1) {
                    outstr.write(buf, 0, bufread);
                }
            }finally{
                fis.close();
            }
            // send '\0'
            outstr.write(0);outstr.flush();

            // Closing the output ends the channel's input, so the remote side sees the upload
            // finish.
            outstr.close();            

            // The exec command finishes once the background job is started and its PID is written,
            // because the job's output goes to out.log. Polling every 500 ms waits for that, and
            // an interrupt is only printed.
            while((!channel.isClosed())){   
                try{
                    Thread.sleep(500);   
                }catch(InterruptedException ex){
                    ex.printStackTrace(getErrorStream());
                }
            }   
            
            // This prints whatever the launch command wrote, prefixed with the host alias.
            BufferedReader br=new BufferedReader(new InputStreamReader(instr));
            String line;
            
            while ((line=br.readLine()) != null) {                 
                getOutputStream().println(masterHost.getAlias() + ": " + line);   
            }   

            // Counts the bytes of out.log already printed, so that a follow after a reconnect
            // resumes right after them.
            int byteRead=0;
            // Reconnect budget: it is decremented when a new session is built or a follow fails,
            // and reset to 1000 whenever the log follow reads output. With the 30 s pause per
            // dropped connection, this allows long outages.
            int reconnectAttemptRemains=1000;  
            
            // Stays null until a PID read succeeds. Until then each pass reads the PID file, and
            // after that each pass follows the log.
            String pid=null;
                    
            
            // The loop ends when the budget runs out or when a follow ends with exit status 0.
            while(reconnectAttemptRemains>0){
                try{
                    // The first pass reuses the launch session. A null session here means a
                    // JSchException dropped it, so a new one is built with the same credentials.
                    if(session==null){
                        reconnectAttemptRemains--;
                        session=jsch.getSession(masterHost.getUsername(), masterHost.getHostname(), masterHost.getSSHPort());  
                        session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
                        session.connect();
                    }

                    channel=(ChannelExec)session.openChannel("exec");
                    if(pid==null){ //No PID yet: read it from the PID file
                        // If the PID file is missing, for example because the run already finished
                        // and deleted it, echo prints pid_max+1, a PID no process can have. tail
                        // --pid then stops as soon as it has read the log, and the command still
                        // exits 0, so pid gets set.
                        channel.setCommand("cat \"$(cd \""+masterHost.getEngineDir()+"\" ; pwd)/"+JMMASTER_DIR+"/jmeter.pid\" || echo $(( $(cat /proc/sys/kernel/pid_max) + 1 ))");
                        BufferedReader pidbr=new BufferedReader(new InputStreamReader(channel.getInputStream()));

                        channel.connect();
                        while(!channel.isClosed()){
                            try{ 
                                Thread.sleep(100);
                            }catch(InterruptedException ex){
                                ex.printStackTrace(getErrorStream());
                            }
                        }              
                        channel.disconnect();
                        // A non-zero status leaves pid null, and the read is tried again on the
                        // next pass.
                        if(channel.getExitStatus()==0){
                            pid=pidbr.readLine();
                        }
                        pidbr.close();
                    }else{// follow the output log until the JMeter process ends
                        // --pid makes tail stop when the background shell exits. After a reconnect
                        // it starts at the byte after those already printed.
                        channel.setCommand("tail -q -c +"+(byteRead+1)+" -f \"$(cd \""+masterHost.getEngineDir()+"\" ; pwd)/"+JMMASTER_DIR+"/out.log\" --pid="+pid);
                        channel.getInputStream();                    

                        channel.connect();

                        BufferedReader cbr=new BufferedReader(new InputStreamReader(channel.getInputStream()));
                        String lineMsg;  
                        // The inner loop reads until end of stream, and the outer loop repeats
                        // this until the channel reports that it has closed.
                        while(!channel.isClosed()){ 
                            while ((lineMsg=cbr.readLine())!=null) {  
                                getOutputStream().println(lineMsg);    
                                // One byte is added for the newline that readLine strips. For
                                // example, "Tidying up" adds 11, so a later follow starts at byte
                                // byteRead+1 with tail's 1-based offset.
                                byteRead+=lineMsg.getBytes().length+1;
                                // A working follow renews the full reconnect budget.
                                reconnectAttemptRemains=1000;
                            }         
                        }    

                        channel.disconnect();
                        // A zero status means tail ended because the process finished. Any other
                        // status uses up one attempt and, after a pause, leads to another follow.
                        if(channel.getExitStatus()==0){ 
                            break;                               
                        }
                        reconnectAttemptRemains--;
                        try{
                            Thread.sleep(1000);
                        }catch(InterruptedException ex){
                            ex.printStackTrace(getErrorStream());
                        }
                    }    
                }catch(JSchException ex){
                    getOutputStream().println("Connection dropped. Reconnecting."); 
                    if(channel!=null){
                        channel.disconnect();
                        channel=null;
                    }
                    if(session!=null){
                        session.disconnect();
                        session=null;
                    }
                    try{
                        Thread.sleep(30000);
                    }catch(InterruptedException iex){
                        iex.printStackTrace(getErrorStream());
                    }
                }
            }    
        }catch(JSchException ex){
            ex.printStackTrace(getErrorStream()); 
            throw new JMRunTimeException(ex.getMessage());   
        }catch(IOException ex){
            ex.printStackTrace(getErrorStream());  
            throw new JMRunTimeException(ex.getMessage());   
        }finally{
            // The finally block disconnects whichever session is current, including one built by a
            // reconnect.
            if(session!=null){
                session.disconnect();
            }
        }
    }

    @Override
    protected void getResultsRemote() {        
        // The master host is looked up with the same alias lookup as startRemote, and the
        // connection setup below is the same as well.
        JMHost masterHost = configuration.getHosts().get(configuration.getMaster().getHostAlias());
                
        JSch jsch=new JSch();
        Session session = null;
        try{
            jsch.setKnownHosts(System.getProperty("user.home")+"/.ssh/known_hosts");  
            jsch.addIdentity(masterHost.getKeyFilename(), masterHost.getKeyPassphrase());
                        
            session=jsch.getSession(masterHost.getUsername(), masterHost.getHostname(), masterHost.getSSHPort());  
            session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
            
            session.connect();
            
            ChannelExec channel=(ChannelExec)session.openChannel("exec");
             
            // `scp -rf` puts the remote side in send mode. The trailing "/." sends the contents of
            // Results, one timestamped folder per run, rather than the Results folder itself.
            channel.setCommand("scp -rf \"$(cd \"" + masterHost.getEngineDir() + "\" ; pwd)/" + JMMASTER_DIR + "/" + RESULTS_DIR + "/.\"");//Prepare to send result log files - download it
            
            InputStream instr=channel.getInputStream();
            OutputStream outstr=channel.getOutputStream(); 
            
            channel.connect();
            
            // processF receives the streams and the local target, the JMMASTERLOG_DIR subfolder of
            // the configured result directory, and holds the local end of the transfer.
            SCPInputStreamReader.processF(instr, outstr, new File(new File(configuration.getMaster().getResultDir()), JMMASTERLOG_DIR));
            
            // This loop checks the channel over and over with no pause until the remote scp has
            // closed it.
            while((!channel.isClosed())){                  
            }   
            channel.disconnect();             
        }catch(JSchException ex){
            ex.printStackTrace(getErrorStream());   
            
        }catch(IOException ex){
            ex.printStackTrace(getErrorStream());    
                        
        }finally{
            if(session!=null){
                session.disconnect();
            }
        }
    }
    
}
