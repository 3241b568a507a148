/*
 * Stand-in for the command service library's device session, which is not available here. It runs
 * a line session over plain TCP: it writes a command as one line and reads what the device prints
 * up to the next prompt, a line such as "cmts>", "cmts#" or "cmts(config-if)#" that ends in '>' or
 * '#'. Only the members CmdSvcsUtil calls.
 */
package com.cisco.nm.lib.cmdsvc;

import com.cisco.nm.dice.daa.DAAType;
import com.cisco.nm.dice.daa.SimpleRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class CmdSvc {
	private final InetAddress address;
	private final int port;
	private SimpleRepository repository;
	private int timeout = 10000;
	private Socket socket;
	private BufferedReader in;
	private String prompt;

	CmdSvc(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	public void setDAARepository(SimpleRepository repository) {
		this.repository = repository;
	}

	/**
	 * Opens the session and answers the device's "Username:" and "Password:" questions with the
	 * credentials the repository holds for id. A device that ends the session instead of showing a
	 * prompt has refused the login.
	 */
	public void connect(String id) throws CmdSvcException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), timeout);
			socket.setSoTimeout(timeout);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new CmdSvcException("Cannot connect to " + address + ":" + port + ": " + e.getMessage());
		}
		String text = read();
		while (lastLine(text).equals("Username:") || lastLine(text).equals("Password:")) {
			write(repository.getValue(id, lastLine(text).equals("Username:")
					? DAAType.PRIMARY_USERNAME : DAAType.PRIMARY_PASSWORD));
			text = read();
		}
		if (!isPrompt(text)) {
			close();
			throw new AuthException("Authentication failed: " + text.trim());
		}
		prompt = lastLine(text);
	}

	/**
	 * Sends "enable" and answers the "Password:" question with the enable password the repository
	 * holds for id. The session must then show a prompt ending in '#'.
	 */
	public void enable(String id) throws CmdSvcException {
		write("enable");
		String text = read();
		if (lastLine(text).equals("Password:")) {
			write(repository.getValue(id, DAAType.ENABLE_PASSWORD));
			text = read();
		}
		if (!isPrompt(text) || !text.endsWith("#")) {
			throw new AuthException("Enable refused: " + text.trim());
		}
		prompt = lastLine(text);
	}

	/**
	 * How long to wait for the device, for connecting and for each read.
	 */
	public void setTransportTimeout(long ms) throws CmdSvcException {
		timeout = (int) ms;
		try {
			if (socket != null) {
				socket.setSoTimeout(timeout);
			}
		} catch (IOException e) {
			throw new CmdSvcException(e.getMessage());
		}
	}

	/**
	 * Lines are always written whole, so there is nothing to choose here.
	 */
	public void setSessionWriter(SessionWriter writer) {
	}

	public Response send(String cmd) throws CmdSvcException {
		write(cmd);
		String text = read();
		if (!isPrompt(text)) {
			throw new CmdSvcException("The device closed the session: " + text.trim());
		}
		prompt = lastLine(text);
		String data = text.substring(0, text.lastIndexOf('\n') + 1);
		int eol = data.indexOf('\n');
		if (eol >= 0 && data.substring(0, eol).trim().equals(cmd)) {
			data = data.substring(eol + 1);
		}
		return new Response(data);
	}

	/**
	 * Sends cmd, which must change the prompt, e.g. from "cmts#" to "cmts(config)#".
	 */
	public void enterSubmode(String cmd) throws CmdSvcException {
		String before = prompt;
		Response r = send(cmd);
		if (prompt.equals(before)) {
			throw new CmdSvcException("'" + cmd + "' did not enter a submode: " + r.data.trim());
		}
	}

	public void exitSubmode() throws CmdSvcException {
		send("exit");
	}

	public void close() throws CmdSvcException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new CmdSvcException(e.getMessage());
		}
	}

	/**
	 * Reads up to a prompt, a "Username:" or "Password:" question, or the end of the session.
	 */
	private String read() throws CmdSvcException {
		StringBuilder text = new StringBuilder();
		try {
			int c;
			while ((c = in.read()) != -1) {
				text.append((char) c);
				if (c == ':' || c == '>' || c == '#') {
					String last = lastLine(text.toString());
					if (last.equals("Username:") || last.equals("Password:") || isPrompt(last)) {
						break;
					}
				}
			}
		} catch (SocketTimeoutException e) {
			throw new CmdSvcException("No prompt from the device within " + timeout + " ms: " + text);
		} catch (IOException e) {
			throw new CmdSvcException(e.getMessage());
		}
		return text.toString();
	}

	private void write(String line) throws CmdSvcException {
		try {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new CmdSvcException(e.getMessage());
		}
	}

	private static String lastLine(String text) {
		return text.substring(text.lastIndexOf('\n') + 1).trim();
	}

	private static boolean isPrompt(String text) {
		return lastLine(text).matches("\\S+[>#]");
	}
}
