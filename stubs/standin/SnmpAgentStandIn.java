/*
 * Plain stand-in for the SNMP agent of a cable head-end device (CMTS). The
 * real device is not rebuilt here: this class only serves fixed data read from
 * a text file, so tests and examples have something to query over SNMP v2c.
 *
 * Data file: one line per OID, "OID TYPE VALUE"; blank lines and lines starting
 * with '#' are skipped; the leading dot of an OID is optional. TYPE is one of
 *   s  OctetString, the rest of the line (may contain spaces; UTF-8)
 *   x  OctetString from hex bytes, e.g. 0a:1b (':' or spaces between bytes)
 *   i  Integer32     u  Gauge32     c  Counter32     t  TimeTicks
 *   a  IpAddress     o  OID
 * Example:  1.3.6.1.2.1.1.5.0 s cmts1
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Answers GET, GETNEXT and GETBULK for any community from an in-memory OID map. */
public class SnmpAgentStandIn implements CommandResponder {

    private volatile NavigableMap<OID, Variable> data;
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    /** Binds 127.0.0.1:port (0 = a free port) and loads the data file; call {@link #start()} to serve. */
    public SnmpAgentStandIn(int port, Path dataFile) throws IOException {
        this.data = parse(dataFile);
        this.transport = new DefaultUdpTransportMapping(
                new UdpAddress(InetAddress.getByName("127.0.0.1"), port));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv2c());
        this.snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
    }

    public SnmpAgentStandIn start() throws IOException {
        snmp.listen();
        return this;
    }

    /** Stops serving and closes the UDP transport. */
    public void stop() throws IOException {
        snmp.close();
    }

    public int getPort() {
        return transport.getListenAddress().getPort();
    }

    /** Replaces the served data with the contents of another file. */
    public void load(Path dataFile) throws IOException {
        this.data = parse(dataFile);
    }

    private static NavigableMap<OID, Variable> parse(Path file) throws IOException {
        NavigableMap<OID, Variable> map = new TreeMap<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).stripLeading();
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 3);
            try {
                if (f.length < 2) throw new IllegalArgumentException("expected: OID TYPE VALUE");
                map.put(oid(f[0]), value(f[1], f.length > 2 ? f[2] : ""));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        return map;
    }

    private static OID oid(String s) {
        return new OID(s.startsWith(".") ? s.substring(1) : s);
    }

    private static Variable value(String type, String v) {
        switch (type) {
            case "s": return new OctetString(v.getBytes(StandardCharsets.UTF_8));
            case "x": return new OctetString(HexFormat.of().parseHex(v.replaceAll("[:\\s]", "")));
            case "i": return new Integer32(Integer.parseInt(v.trim()));
            case "u": return new Gauge32(Long.parseLong(v.trim()));
            case "c": return new Counter32(Long.parseLong(v.trim()));
            case "t": return new TimeTicks(Long.parseLong(v.trim()));
            case "a": return new IpAddress(v.trim());
            case "o": return oid(v.trim());
            default: throw new IllegalArgumentException("unknown type '" + type + "'");
        }
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
        PDU req = e.getPDU();
        if (req == null || (req.getType() != PDU.GET && req.getType() != PDU.GETNEXT
                && req.getType() != PDU.GETBULK)) {
            return;
        }
        NavigableMap<OID, Variable> d = data;
        List<? extends VariableBinding> vbs = req.getVariableBindings();
        PDU resp = (PDU) req.clone();
        resp.clear();
        resp.setType(PDU.RESPONSE);
        resp.setRequestID(req.getRequestID());
        resp.setErrorStatus(PDU.noError);
        resp.setErrorIndex(0);
        if (req.getType() == PDU.GETBULK) {
            int n = Math.min(Math.max(req.getNonRepeaters(), 0), vbs.size());
            for (int i = 0; i < n; i++) resp.add(next(d, vbs.get(i).getOid()));
            OID[] last = new OID[vbs.size() - n];
            for (int i = 0; i < last.length; i++) last[i] = vbs.get(n + i).getOid();
            for (int r = 0; r < req.getMaxRepetitions() && last.length > 0; r++) {
                boolean allEnd = true;
                for (int i = 0; i < last.length; i++) {
                    VariableBinding vb = next(d, last[i]);
                    resp.add(vb);
                    last[i] = vb.getOid();
                    allEnd &= vb.getVariable().isException();
                }
                if (allEnd) break;
            }
            int max = e.getMaxSizeResponsePDU() > 0 ? e.getMaxSizeResponsePDU() : 65535;
            while (resp.size() > n && resp.getBERLength() > max - 64) resp.trim();
        } else {
            for (int i = 0; i < vbs.size(); i++) {
                OID oid = vbs.get(i).getOid();
                VariableBinding vb;
                if (req.getType() == PDU.GET) {
                    Variable v = d.get(oid);
                    vb = new VariableBinding(oid, v != null ? v : Null.noSuchObject);
                } else {
                    vb = next(d, oid);
                }
                resp.add(vb);
            }
        }
        try {
            e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(),
                    e.getSecurityModel(), e.getSecurityName(), e.getSecurityLevel(), resp,
                    e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
            e.setProcessed(true);
        } catch (MessageException ex) {
            System.err.println("SnmpAgentStandIn: cannot send response: " + ex.getMessage());
        }
    }

    private static VariableBinding next(NavigableMap<OID, Variable> d, OID oid) {
        Map.Entry<OID, Variable> en = d.higherEntry(oid);
        return en != null ? new VariableBinding(en.getKey(), en.getValue())
                          : new VariableBinding(oid, Null.endOfMibView);
    }

    /** Usage: SnmpAgentStandIn PORT DATAFILE - serves until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SnmpAgentStandIn PORT DATAFILE");
            System.exit(2);
        }
        SnmpAgentStandIn agent = new SnmpAgentStandIn(Integer.parseInt(args[0]), Path.of(args[1])).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { agent.stop(); } catch (IOException ignored) { }
        }));
        System.out.println("SnmpAgentStandIn listening on 127.0.0.1:" + agent.getPort());
        new CountDownLatch(1).await();
    }
}
