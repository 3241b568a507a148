/*
 * Opens a command session to a network device over a chosen protocol, sends CLI commands through
 * it and turns the replies into key/value tables through ParseUtil. ConnectDevice records the
 * device address, loads the login credentials into a repository, retries the connection and
 * returns the session or null. executeCLI and the configuration methods then take that session.
 * The instance executeCLI records each distinct command in clis and writes its parsed pairs to a
 * per-device .csv file under the code root's config directory. Given a null session, it reads that
 * file back through readFile instead; clear resets the command list.
 */
package com.lanravo.vlink.cli;

import com.cisco.nm.dice.daa.DAA;
import com.cisco.nm.dice.daa.DAAType;
import com.cisco.nm.dice.daa.SimpleRepository;
import com.cisco.nm.lib.cmdsvc.AuthException;
import com.cisco.nm.lib.cmdsvc.CmdSvc;
import com.cisco.nm.lib.cmdsvc.CmdSvcException;
import com.cisco.nm.lib.cmdsvc.CmdSvcFactory;
import com.cisco.nm.lib.cmdsvc.Env;
import com.cisco.nm.lib.cmdsvc.Platform;
import com.cisco.nm.lib.cmdsvc.Response;
import com.cisco.nm.lib.cmdsvc.SessionWriter;
import com.pcube.management.framework.fsmanager.FileManagerMBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CmdSvcsUtil {
	private static Logger logcat = Logger.getLogger(CmdSvcsUtil.class);
	/**
	 * Set true by ConnectDevice once a session is fully set up; the shown code never sets it back
	 * to false.
	 */
	private boolean isConnected = false;
	private String deviceIP;
	/**
	 * Commands whose parsed pairs are already in this device's .csv file; its size decides whether
	 * the file is truncated or appended to.
	 */
	private List<String> clis = new ArrayList<String>();
	/**
	 * Upper bound of the connect loop in ConnectDevice, read once per call.
	 */
	private int attempts = 3;
	/**
	 * Milliseconds slept between connect attempts, only after a CmdSvcException.
	 */
	private long accessTimeout = 10000L;
	public static void main(String[] args) throws Exception {
		CmdSvcsUtil cmu = new CmdSvcsUtil();
	}
	
	/**
	 * Returns a connected session, or null. It returns null without contacting the device when the
	 * IP, protocol, user or login password is empty, and after any failure in the try block, where
	 * the partly built session is closed first. UnknownHostException escapes only from the name
	 * lookup, which happens before the try.
	 */
	public CmdSvc ConnectDevice(String cmts_ip, 
									   String login_user, 
									   String login_pw, 
									   String enable_pw,
									   String protocol,
									   int port
									   ) throws UnknownHostException {
		
		if(logcat.isDebugEnabled())
		logcat.debug("----------Connecting to the device----------");
		CmdSvc cmdsvc = null;
		boolean enablepw = false;
		if(cmts_ip == null || cmts_ip.length() == 0){
			logcat.info("IP Address is empty.");
			return cmdsvc;
		}else{
			// The address is stored before the remaining checks, so even a call that returns null
			// for a missing protocol changes the file name used later by executeCLI and readFile.
			setDeviceIP(cmts_ip);	
		}
		if(protocol == null || protocol.length() == 0){
			logcat.info("Protocol is empty.");
			return cmdsvc;
		}
		if(login_user == null || login_user.length() == 0 ||
				login_pw == null || login_pw.length() == 0){
			logcat.info("User Name/Login Password is empty.");
			return cmdsvc;	
		}
		// An empty or null enable password skips both the ENABLE_PASSWORD entry and the enable
		// step.
		if(enable_pw!=null && enable_pw.length()>0){
			enablepw = true;		
		}
		InetAddress ip = InetAddress.getByName(cmts_ip);
		String deviceId = ip.toString();
		DAA loginUserDAA = new DAA(deviceId, DAAType.PRIMARY_USERNAME, login_user);
		DAA loginPassDAA = new DAA(deviceId, DAAType.PRIMARY_PASSWORD, login_pw);
		DAA enablePassDAA = null;
		if(enablepw){
			enablePassDAA = new DAA(deviceId, DAAType.ENABLE_PASSWORD, enable_pw);
		}

		SimpleRepository repository = new SimpleRepository();
		repository.setAttr(deviceId, loginUserDAA);
		repository.setAttr(deviceId, loginPassDAA);
		if(enablepw){
			repository.setAttr(deviceId, enablePassDAA);
		}
		
		long then = System.currentTimeMillis();

		//remember the library's error log flag; it is switched off while connecting
		boolean errLogFlag = Env._err;
		
		try {
			cmdsvc = CmdSvcFactory.create(
					protocol,
					ip,
					port,
					Platform.IOS);
			cmdsvc.setDAARepository(repository);
			// The library's error logging is switched off only after create succeeds; the finally
			// block restores the saved value on success and failure alike.
			Env._err = false;
			
			 int max_retries = getAttempts(); 
			 long sleep = getAccessTimeout();
			 
			 // Example with attempts 3 and timeout 10000: CmdSvcException on tries one and two
			 // sleeps 10 s each, and a third is rethrown, so failing costs about 20 s of sleep
			 // plus connect time.
			 for (int retry = 0; retry < max_retries; retry++) { 
				 try { 
					 	cmdsvc.connect(deviceId); 	
					 	break; 
				 }catch (AuthException ae) { 
						 // An AuthException whose message contains "Authentication failed", or
						 // one on the last attempt, stops retrying. It reaches the outer handler,
						 // so the method returns null. Any other AuthException moves straight to
						 // the next attempt without sleeping.
						 if (ae.getMessage().contains("Authentication failed") || (retry+1) == max_retries){ 
						 	throw new AuthException(ae.getMessage()); 
						 } 
				 }catch (CmdSvcException cse) { 
						 if ((retry+1) == max_retries){ 
						 	logcat.error("internal error [Exception]: can't make connection to the device [device may be down]"); 
						 	throw new CmdSvcException(cse.getMessage()); 
						 } 
						 try { 
							 // An interrupt only cuts the wait short; the loop goes on to the next
							 // attempt.
							 Thread.sleep(sleep); 
						 } catch (InterruptedException ie) { 
						 } 
				 } 
			 } 
			// Enable runs after connect so the ENABLE_PASSWORD entry is used; a failure here falls
			// into the handlers below and the session is closed.
			if(enablepw)
			cmdsvc.enable(deviceId);
			
			// Set only after connecting, so it does not govern the connect attempts above.
			cmdsvc.setTransportTimeout(5000);

			// Exact, case-sensitive match: only "ssh2" gets the Block session writer.
			if ("ssh2".equals(protocol)) {
				cmdsvc.setSessionWriter(SessionWriter.Block);
			}
			setConnected(true);
		} catch (AuthException ae) {
			logcat.error("ConnectDevice::AuthException:: " + ae.getMessage(), ae);
			// Closing before nulling means the caller never receives a half-open session.
			if(cmdsvc != null) disconnectDevice(cmdsvc);
			cmdsvc = null;		
		} catch (CmdSvcException cse) {
			logcat.error("ConnectDevice::CmdSvcException:: " + cse.getMessage(), cse);
			if(cmdsvc != null) disconnectDevice(cmdsvc);
			cmdsvc = null;		
		} catch( Exception e){
			logcat.error("ConnectDevice::Error occured while connecting device:: " + e.getMessage(), e);
			if(cmdsvc != null) disconnectDevice(cmdsvc);
			cmdsvc = null;
		} finally {
			Env._err = errLogFlag; //sets back the error log flag just in case it was set
		}
	
		long now = System.currentTimeMillis();
		if(logcat.isDebugEnabled())
		logcat.debug("Time in milliseconds to connect: " + (now-then));
		return cmdsvc;
	}
	
	/**
	 * Parses only reply lines from lineno_startswith up to, not including, lineno_endswith, and
	 * caches nothing. Returns null for an empty command, an empty reply or any exception.
	 * Otherwise returns ParseUtil's shared table.
	 */
	public static Hashtable<String, String> executeCLI(CmdSvc cmdsvc, 
			   String cli,
			   String line_string_startswith,
			   int lineno_startswith,
			   int lineno_endswith,
			   int index_number,
			   int index_id){

		if(logcat.isDebugEnabled())
		logcat.debug("----------Sends one CLI command to the device and get the response----------");
		Hashtable<String, String> returnValue = null;
		if(cli == null || cli.length() == 0 ){	
			logcat.info("CLI is empty.");
			return returnValue;
		}
		logcat.info("Sending: '" + cli + "'");
		try {
			Response r = cmdsvc.send(cli);
			//This is the data from the device.
			String output = r.data;
			if(logcat.isDebugEnabled())
			logcat.debug("CLI Response: " + output);
			if(output!=null && output.length()>0){
				returnValue = ParseUtil.parseCLIOutput(output, line_string_startswith, lineno_startswith,
						lineno_endswith, index_number, index_id);
			}
		} catch (CmdSvcException cse) {
			logcat.error("CmdSvcException::" + cse.getMessage(), cse);
		} catch (Exception e) {
			logcat.error("Error occured while executing CLI:: " + e.getMessage(), e);
		}
		return returnValue;		
	}

	
	/**
	 * Parses every reply line and caches new non-empty results in the device's .csv file. With a
	 * null session it sends nothing and returns the cached pairs for the current device IP,
	 * whatever cli is.
	 */
	public Hashtable<String, String> executeCLI(CmdSvc cmdsvc, 
												String cli, 
												String line_string_startswith,
												int index_number,
												int index_id){
		if(logcat.isDebugEnabled())
		logcat.debug("----------Sends one CLI command to the device and get the response----------");
		Hashtable<String, String> returnValue = null;
		BufferedWriter bw = null;
		if(cli == null || cli.length() == 0 ){	
			logcat.info("CLI is empty.");
			return returnValue;
		}
		logcat.info("Sending: '" + cli + "'");
		try {
			if(cmdsvc!=null){
				Response r = cmdsvc.send(cli);
				//This is the data from the device.
				String output = r.data;
				if(logcat.isDebugEnabled())
				logcat.debug("CLI Response: " + output);
				if(output!=null && output.length()>0){
					returnValue = ParseUtil.parseCLIOutput(output, line_string_startswith, index_number, index_id);
					// Empty results are never cached, and a command already in clis is not written
					// again.
					if(!returnValue.isEmpty()){
						if(!clis.contains(cli)){ //write it to csv file
							StringBuilder fileName = new StringBuilder();
							fileName.append(FileManagerMBean.getCodeRoot());
							fileName.append("config");
							fileName.append(File.separator);
							fileName.append(getDeviceIP());
							fileName.append(".csv");
							clis.add(cli);	
							// The first command cached by this instance, or the first after clear,
							// overwrites the file; later ones append. Example: "show a" then "show
							// b" leaves both sets of pairs in the file, and repeating "show a"
							// writes nothing.
							if(1==clis.size()){
								logcat.info(fileName.toString() + " file created.");
								bw = new BufferedWriter(new FileWriter(fileName.toString()));
							}else{
								logcat.info("appends to " + fileName.toString());
							bw = new BufferedWriter(new FileWriter(fileName.toString(), true));
							}
							// Each pair becomes one key=value line; readFile keeps only the text
							// between the first and second "=" as the value.
							for (Map.Entry<String, String> entry : returnValue.entrySet()) {
								StringBuilder sb = new StringBuilder();
								sb.append(entry.getKey());
								sb.append("=");
								sb.append(entry.getValue());
								sb.append(Constants.LINE_SEPARATOR);
								bw.write(sb.toString());
    						} 
							// If an exception interrupts writing, the finally block below still
							// closes bw.
							if(bw!=null){
								bw.flush();
								bw.close();
							}
							
						}
					}
				}
			}
			else{
				// Offline path: the result is every pair cached for this device, not just those of
				// cli.
				returnValue = readFile(getDeviceIP());
			}
		} catch (CmdSvcException cse) {
			logcat.error("executeCLI::CmdSvcException::" + cse.getMessage(), cse);
		} catch (Exception e) {
			logcat.error("executeCLI::Error occured while executing CLI:: " + e.getMessage(), e);
		}finally{
			try {
				if(bw!=null){
					bw.flush();
					bw.close();
				}
			} catch (IOException e) {}
		}
		return returnValue;		
	}
	
	/**
	 * fileName is a base name, the device IP, to which the config directory and ".csv" are added.
	 * A missing file gives an empty table, not null.
	 */
	public Hashtable<String, String> readFile(String fileName)
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		StringBuilder local_fileName = new StringBuilder();
		BufferedReader br = null;
		local_fileName.append(FileManagerMBean.getCodeRoot());
		local_fileName.append("config");
		local_fileName.append(File.separator);
		local_fileName.append(fileName);
		local_fileName.append(".csv");
		File f = new File(local_fileName.toString());
		if (f.exists()) {
			try{
				br = new BufferedReader(new FileReader(f));
				String line = null;
				while ((line = br.readLine()) != null) {
				    // A non-blank line without "=" throws ArrayIndexOutOfBoundsException, which
				    // the catch logs; pairs read before it are kept and the rest of the file is
				    // skipped.
				    if(line.trim().length() == 0) continue;
				    String []splitstring = line.split("=", -1);
				    // A later duplicate key overwrites an earlier one.
				    ht.put(splitstring[0], splitstring[1]);
				}
			} 
			catch (Exception e) {
				logcat.error("Error occured while reading the " + local_fileName.toString() + " file :: " + e.getMessage(), e);
			}
			finally{
				try {
					if(br!=null)
						br.close();
				} catch (IOException e) {}
			}
		}else
			logcat.info(fileName + ".csv file does not exists.");
		return ht;
	}

	/**
	 * With clis empty, the next cached command truncates the device's file.
	 */
	public void clear(){
		clis.clear();
	}
	
	/**
	 * A plain substring test for the two error markers; ParseUtil rejects output on the same two
	 * markers.
	 */
	public boolean isError(String output){
		boolean status = false;
		if(-1 != output.indexOf("Bad command") || -1 != output.indexOf("Invalid input detected")){
			status = true;
		}
		return status;
	}
	
	public boolean snmpServerConfigurationForTraps(CmdSvc cmdsvc, 
						 String snmp_community_name,
						 String ip_address,
						 int udp_port
						) throws Exception {
		if(logcat.isDebugEnabled())
		logcat.debug("----------SNMP Server configuration for traps----------");
		boolean status = false;
		int numCmds = 2;
		String[] cmds = new String[numCmds];
		if(snmp_community_name == null || snmp_community_name.length() == 0 ){	
			logcat.info("community name is empty.");
			return status;
		}
		if(ip_address == null || ip_address.length() == 0 ){	
			logcat.info("IP Address is empty.");
			return status;
		}
		
		StringBuilder cmd1 = new StringBuilder();
		cmd1.append("snmp-server community ");
		cmd1.append(snmp_community_name);
		cmds[0] = cmd1.toString();
		cmd1 = new StringBuilder();
		cmd1.append("snmp-server host ");
		cmd1.append(ip_address);
		cmd1.append(" version 2c ");
		cmd1.append(snmp_community_name);
		cmd1.append(" udp-port ");
		cmd1.append(udp_port);
		cmds[1] = cmd1.toString();

		
		try {
			cmdsvc.enterSubmode("conf t");
			Response r = cmdsvc.send(cmds[0]);
			String output = r.data;
			//if bad command or invalid input then return false
			if(isError(output)){
				cmdsvc.exitSubmode();
				return status;	
			}
			r = cmdsvc.send(cmds[1]);
			output = r.data;
			//if bad command or invalid input then return false
			if(isError(output)){
				cmdsvc.exitSubmode();
				return status;	
			}
			cmdsvc.exitSubmode();
			status = true;
		} catch (CmdSvcException cse) {
			logcat.error("CmdSvcException::snmpServerConfigurationForTraps:: " + cse.getMessage());
			status = false;
		}
		return status;
	}
	
	/**
	 * Two nested submodes, "conf t" and then the interface, so each path that returns calls
	 * exitSubmode twice to get back to the starting mode.
	 */
	public boolean enableTrapsAtInterfaceLevel(CmdSvc cmdsvc, 
			 								   String slot_subslot_interface_index
										) throws Exception {
		if(logcat.isDebugEnabled())
		logcat.debug("----------Sends CLI commands to the device to enable traps at interface level----------");
		boolean status = false;
		int numCmds = 3;
		String[] cmds = new String[numCmds];
		if(slot_subslot_interface_index == null || slot_subslot_interface_index.length() == 0 ){	
			logcat.info("slot subslot is empty.");
			return status;
		}
		StringBuilder cmd1 = new StringBuilder();
		cmd1.append("interface ");
		cmd1.append(slot_subslot_interface_index);
		cmds[0] = cmd1.toString();
		cmds[1] = "cable enable-trap cmonoff-notification";
		cmds[2] = "cable enable-trap cmonoff-interval 1";
			
		try {
			cmdsvc.enterSubmode("conf t");
			cmdsvc.enterSubmode(cmds[0]);
			Response r = cmdsvc.send(cmds[1]);
			String output = r.data;
			//if bad command or invalid input then return false
			if(isError(output)){
				cmdsvc.exitSubmode();
				cmdsvc.exitSubmode();
				return status;	
			}
			r = cmdsvc.send(cmds[2]);
			output = r.data;
			//if bad command or invalid input then return false
			if(isError(output)){
				cmdsvc.exitSubmode();
				cmdsvc.exitSubmode();
				return status;	
			}
			cmdsvc.exitSubmode();
			cmdsvc.exitSubmode();
			status = true;
		} catch (CmdSvcException cse) {
			logcat.error("CmdSvcException::enableTrapsAtInterfaceLevel:: " + cse.getMessage());
			status = false;
		}
		return status;
	}
	
	/**
	 * Errors from close are logged and never thrown, so the error handlers in ConnectDevice can
	 * call this without raising anything new.
	 */
	public void disconnectDevice(CmdSvc cmdsvc){
		if(logcat.isDebugEnabled())
		logcat.debug("----------Disconnected from the device----------");
		try {
			cmdsvc.close();
		} catch (CmdSvcException cse) {
			logcat.error("CmdSvcException::" + cse.getMessage());
		} catch( Exception e){
			logcat.error("Error occured while disconnecting device:: " + e.getMessage(), e);
		}
	}
	public boolean isConnected() {
		return isConnected;
	}
	
	public String getDeviceIP() {
		return deviceIP;
	}

	public void setDeviceIP(String deviceIP) {
		this.deviceIP = deviceIP;
	}
	
	private void setConnected(boolean value) {
		this.isConnected = value;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public long getAccessTimeout() {
		return accessTimeout;
	}

	public void setAccessTimeout(long accessTimeout) {
		this.accessTimeout = accessTimeout;
	}
	
	public static void println(Object o) {
		System.out.println(o);
	}

	public static void println() {
		System.out.println();
	}
	  
	public static void print(Object o) {
		System.out.print(o);
	}

	public static void printerr(Object o) {
		 System.err.println("ERROR: " + o);
	}

}
