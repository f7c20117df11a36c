/*
 * Stand-in for the push server, another program that is not to be had here. Written from the
 * client's side of the protocol only: a TLS server that answers "registerApp ok" to
 * "registerApp <package> <serial> <token>" and "pong" to "ping", remembers the packages each
 * connection registered, and sends "notification <Base64 of the JSON>" to the connections
 * that registered a package. Its certificate comes from the keystore that the build makes with
 * keytool (target/push-stub.p12, CN and SAN localhost / 127.0.0.1, password "changeit").
 *
 * By hand: java stubs/PushServerStub.java [port]   (default 8890), then type lines
 * "<package> <json>" to push a notification.
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class PushServerStub {

    public static final String KEYSTORE = "target/push-stub.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private final SSLServerSocket serverSocket;
    /** the packages that each open connection registered */
    private final Map<Socket, Set<String>> connections = new ConcurrentHashMap<>();
    /** every line the clients sent, in order */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public PushServerStub(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        Thread acceptThread = new Thread(this::accept, "push-stub-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int connectionCount() {
        return connections.size();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                connections.put(socket, ConcurrentHashMap.newKeySet());
                Thread t = new Thread(() -> serve(socket), "push-stub-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // server socket closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts[0].equals("registerApp") && parts.length == 4) {
                    connections.get(socket).add(parts[1]);
                    write(socket, "registerApp ok");
                } else if (line.equals("ping")) {
                    write(socket, "pong");
                }
                received.add(line);
            }
        } catch (IOException dropped) {
            // connection ended
        } finally {
            connections.remove(socket);
        }
    }

    private static void write(Socket socket, String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends the JSON as a notification to each connection that registered the package; returns how many. */
    public int notify(String packageName, String json) {
        String line = "notification " + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        int sent = 0;
        for (Map.Entry<Socket, Set<String>> e : connections.entrySet()) {
            if (e.getValue().contains(packageName)) {
                try {
                    write(e.getKey(), line);
                    sent++;
                } catch (IOException dropped) {
                    connections.remove(e.getKey());
                }
            }
        }
        return sent;
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : connections.keySet()) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        PushServerStub stub = new PushServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8890);
        System.out.println("push server stand-in on port " + stub.getPort() + "; type: <package> <json>");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length == 2) {
                System.out.println("sent to " + stub.notify(parts[0], parts[1]) + " connection(s)");
            }
        }
        stub.close();
    }
}
