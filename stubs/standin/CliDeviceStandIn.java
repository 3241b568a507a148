/*
 * Stand-in for a cable head-end router's command line, which is not rebuilt here: just enough for
 * CmdSvcsUtil, its tests and the example. It listens on a loopback TCP port and talks plain text
 * lines, without echo. Each session asks "Username:" and "Password:" (wrong: "% Authentication
 * failed" and the session ends), then shows "cmts>". In it:
 *   enable                 asks "Password:" for the enable password, then "cmts#" ("% Access denied" if wrong)
 *   conf t                 from "cmts#" enters "cmts(config)#"
 *   interface X            from a config mode enters "cmts(config-if)#"
 *   exit                   goes back one mode; from "cmts>" or "cmts#" it ends the session
 *   a command listed in the answers file prints its answer, in any mode
 *   snmp-server ..., cable ...   otherwise accepted silently in a config mode
 *   anything else          prints "% Invalid input detected at '^' marker."
 * Answers file: a line "command: <command>" starts an entry; the lines after it, up to the next
 * "command:" line or the end, are the answer, e.g.
 *   command: show cable modem
 *   MAC Address    IP Address   I/F         MAC State  Prim Sid
 *   0010.1111.0001 10.1.1.11    C5/0/0/U0   online     1
 * Run: java standin.CliDeviceStandIn <port, 0 for a free one> <answers file> <user> <password> <enable password>
 */
package standin;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CliDeviceStandIn {
	private static final String HOSTNAME = "cmts";
	private static final String[] PROMPTS = {">", "#", "(config)#", "(config-if)#"};
	private final int port;
	private final String user;
	private final String password;
	private final String enablePassword;
	private final Map<String, String> answers = new HashMap<String, String>();
	private ServerSocket server;

	public static void main(String[] args) throws IOException {
		CliDeviceStandIn device = new CliDeviceStandIn(Integer.parseInt(args[0]), args[2], args[3], args[4],
				new File(args[1]));
		device.start();
		System.out.println("Listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + device.getPort());
	}

	/**
	 * Reads the answers file; start() opens the port.
	 */
	public CliDeviceStandIn(int port, String user, String password, String enablePassword, File answersFile)
			throws IOException {
		this.port = port;
		this.user = user;
		this.password = password;
		this.enablePassword = enablePassword;
		String command = null;
		for (String line : Files.readAllLines(answersFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("command:")) {
				command = line.substring("command:".length()).trim();
				answers.put(command, "");
			} else if (command != null) {
				answers.put(command, answers.get(command) + line + "\n");
			}
		}
	}

	/**
	 * Listens until stop(); each session runs in a daemon thread of its own.
	 */
	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "CliDeviceStandIn").start();
	}

	/**
	 * The port it listens on, after start().
	 */
	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Stops listening. Sessions already open go on until their client leaves.
	 */
	public void stop() throws IOException {
		server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				Thread session = new Thread(() -> serve(socket));
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException e) {
			// stop() closed the listening socket
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String givenUser = ask(in, out, "Username: ");
			String givenPassword = ask(in, out, "Password: ");
			if (!user.equals(givenUser) || !password.equals(givenPassword)) {
				print(out, "% Authentication failed\n");
				return;
			}
			int mode = 0;
			while (true) {
				String line = ask(in, out, HOSTNAME + PROMPTS[mode]);
				if (line.equals("enable") && mode < 2) {
					if (enablePassword.equals(ask(in, out, "Password: "))) {
						mode = 1;
					} else {
						print(out, "% Access denied\n");
					}
				} else if (line.equals("conf t") && mode == 1) {
					mode = 2;
				} else if (line.startsWith("interface ") && mode >= 2) {
					mode = 3;
				} else if (line.equals("exit")) {
					if (mode < 2) {
						return;
					}
					mode--;
				} else if (answers.containsKey(line)) {
					print(out, answers.get(line));
				} else if (mode >= 2 && (line.startsWith("snmp-server ") || line.startsWith("cable "))) {
					// accepted silently
				} else {
					print(out, "% Invalid input detected at '^' marker.\n");
				}
			}
		} catch (IOException e) {
			// the client left
		}
	}

	private static String ask(BufferedReader in, Writer out, String question) throws IOException {
		print(out, question);
		String line = in.readLine();
		if (line == null) {
			throw new EOFException();
		}
		return line.trim();
	}

	private static void print(Writer out, String text) throws IOException {
		out.write(text);
		out.flush();
	}
}
