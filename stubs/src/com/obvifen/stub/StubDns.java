// Stand-in for the service's resolver: DoT on 127.0.0.1:853 (SNI <token>.dns.upstream.example) and the DoH answers, from each instance's rules and stubs/zone.txt.
package com.obvifen.stub;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;
import org.xbill.DNS.*;

final class StubDns {
    static final Map<Name, List<org.xbill.DNS.Record>> zone = new HashMap<>();
    static final Set<Socket> conns = ConcurrentHashMap.newKeySet();
    static volatile boolean up = true;
    static SSLContext ssl;
    static ServerSocket dot;
    static Thread acceptor;

    static void loadZone(Path file) throws IOException {
        try (Master m = new Master(file.toString(), Name.root)) {
            for (org.xbill.DNS.Record r; (r = m.nextRecord()) != null; ) zone.computeIfAbsent(r.getName(), k -> new ArrayList<>()).add(r);
        }
    }

    static synchronized void start(SSLContext ctx) throws IOException {
        ssl = ctx;
        ServerSocket ss = ssl.getServerSocketFactory().createServerSocket(853, 50, InetAddress.getByName("127.0.0.1"));
        dot = ss;
        acceptor = daemon(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    s.setTcpNoDelay(true);
                    if (ss.isClosed()) s.close();
                    else daemon(() -> serve((SSLSocket) s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    static synchronized void setUp(boolean on) {
        if (on == up) return;
        up = on;
        try {
            if (on) start(ssl);
            else {
                dot.close();
                acceptor.join(2000); // the listening socket is released once accept() has returned
                for (Socket s : conns) s.close();
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-dot");
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void serve(SSLSocket s) {
        conns.add(s);
        try (s) {
            s.startHandshake();
            String token = null;
            for (SNIServerName n : ((ExtendedSSLSession) s.getSession()).getRequestedServerNames())
                if (n instanceof SNIHostName && ((SNIHostName) n).getAsciiName().endsWith(".dns.upstream.example"))
                    token = ((SNIHostName) n).getAsciiName().split("\\.")[0];
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] a = token == null ? null : answer(token, q, s.getInetAddress().getHostAddress());
                if (a == null) return; // unknown token: drop the connection
                out.writeShort(a.length);
                out.write(a);
                out.flush();
            }
        } catch (IOException e) {
            // EOF, closed by setUp(false) or a broken client: end this connection
        } finally {
            conns.remove(s);
        }
    }

    /** The answer to one query for the instance of [token], logged for the metrics; null for an unknown token. */
    static byte[] answer(String token, byte[] query, String client) throws IOException {
        synchronized (StubBackend.class) {
            StubBackend.Inst in = StubBackend.instances.values().stream()
                    .filter(i -> token.equals(i.data.get("resolver_token"))).findFirst().orElse(null);
            if (in == null) return null;
            Message q = new Message(query), r = new Message(q.getHeader().getID());
            r.getHeader().setFlag(Flags.QR);
            r.getHeader().setFlag(Flags.RA);
            if (q.getHeader().getFlag(Flags.RD)) r.getHeader().setFlag(Flags.RD);
            org.xbill.DNS.Record question = q.getQuestion();
            r.addRecord(question, Section.QUESTION);
            Name name = question.getName();
            int type = question.getType();
            String qn = name.toString(true).toLowerCase(Locale.ROOT), action = "allowed", category = null;
            long now = System.currentTimeMillis();
            Map<String, Object> ov = match(in.lists.get("custom-overrides"), qn, false);
            if (ov != null) {
                String rt = String.valueOf(ov.get("record_type")).toUpperCase(Locale.ROOT);
                if (rt.equals("CNAME") || Type.value(rt) == type) add(r, name, Type.value(rt), String.valueOf(ov.get("value")));
            } else if (match(in.lists.get("allowlist"), qn, false) == null && Boolean.TRUE.equals(in.data.get("enabled"))
                    && in.pausedUntil <= now && (category = blockedBy(in, qn)) != null) {
                action = "blocked";
                String br = String.valueOf(in.data.get("block_response"));
                Object v4 = br.equals("null_ip") ? "0.0.0.0" : br.equals("block_page") ? "192.0.2.1" : in.data.get("block_response_ipv4");
                Object v6 = br.equals("null_ip") ? "::" : br.equals("block_page") ? "2001:db8::1" : in.data.get("block_response_ipv6");
                if (br.equals("nxdomain")) r.getHeader().setRcode(Rcode.NXDOMAIN);
                else if (type == Type.A && v4 != null) add(r, name, type, v4.toString());
                else if (type == Type.AAAA && v6 != null) add(r, name, type, v6.toString());
            } else if (!zone.containsKey(name)) {
                // Any name missing from the zone file gets NXDOMAIN in this stub, whereas a
                // recursive resolver (this one sets RA) would look the name up in the public DNS.
                r.getHeader().setRcode(Rcode.NXDOMAIN);
            } else {
                for (org.xbill.DNS.Record z : zone.get(name)) {
                    if (z.getType() == type) r.addRecord(z, Section.ANSWER);
                    else if (z.getType() == Type.CNAME) {
                        r.addRecord(z, Section.ANSWER);
                        for (org.xbill.DNS.Record t : zone.getOrDefault(((CNAMERecord) z).getTarget(), List.of()))
                            if (t.getType() == type) r.addRecord(t, Section.ANSWER);
                    }
                }
            }
            String ts = Instant.ofEpochMilli(now).toString();
            in.data.put("last_activity_at", ts);
            StubBackend.log.add(StubBackend.map("ts", ts, "qname", qn, "action", action, "category", category, "client_ip", client,
                    "instance_id", in.data.get("id"), "instance_name", in.data.get("name"),
                    "block_response", category == null ? null : in.data.get("block_response")));
            return r.toWire();
        }
    }

    static void add(Message r, Name name, int type, String value) throws IOException {
        r.addRecord(org.xbill.DNS.Record.fromString(name, type, DClass.IN, 60, value, Name.root), Section.ANSWER);
    }

    /** The first rule whose domain is [qn] or (include_subdomains, or [always]) a parent of it. */
    static Map<String, Object> match(List<Map<String, Object>> rules, String qn, boolean always) {
        for (Map<String, Object> r : rules) {
            String d = String.valueOf(r.get("domain")).toLowerCase(Locale.ROOT);
            if (qn.equals(d) || ((always || Boolean.TRUE.equals(r.get("include_subdomains"))) && qn.endsWith("." + d))) return r;
        }
        return null;
    }

    /** The category (custom, a category code or a service code) that blocks [qn], or null. */
    static String blockedBy(StubBackend.Inst in, String qn) {
        if (match(in.lists.get("custom-blocklist"), qn, false) != null) return "custom";
        for (String k : new String[] {"categories", "services"})
            for (Object o : StubBackend.list(StubBackend.seed.get(k))) {
                Map<String, Object> c = StubBackend.obj(o);
                if ((k.equals("categories") ? in.cats : in.svcs).contains(c.get("code")))
                    for (String d : StubBackend.strings(c.get("domains")))
                        if (match(List.of(StubBackend.map("domain", d)), qn, true) != null) return (String) c.get("code");
            }
        return null;
    }
}
