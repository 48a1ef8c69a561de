/*
 * Drives AndroidSecureSocket against a local echo server and checks its state numbers, data path,
 * certificate-error handling and certificate accessors. The tests wait on getSocketState, where 4
 * means an untrusted certificate is awaiting a decision, 3 means connected and 0 means not
 * connected. setCertErrAction then asks (0), closes (1) or proceeds (2). stopEchoServer undoes
 * what a test changes: the default SSLContext and the air.ssl.answer property.
 */
package com.adobe.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSecureSocketTest {
    /**
     * This is a dotted address, not a host name, so it does not match the certificate's CN of
     * localhost. Only the trusted-certificate test connects by name.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * This is the exact subject of the certificate in server.p12, as serverCertDN(false) must
     * return it. The quoted organization contains a comma.
     */
    private static final String SUBJECT =
            "CN=localhost, OU=Games, O=\"Example, Inc.\", L=Kuala Lumpur, ST=Selangor, C=MY";

    private ServerSocket server;
    /**
     * volatile because the acceptor thread writes it and the test thread reads it to abort a
     * connection.
     */
    private volatile Socket lastClient;
    private X509Certificate certificate;
    /**
     * Only the test that replaces the default SSLContext sets this, so teardown can restore the
     * original.
     */
    private SSLContext defaultTls;

    /**
     * A TLS server on a free loopback port, with a self-signed certificate for localhost, that
     * echoes what it reads. TLS is layered over plain sockets so that a test can reset one.
     */
    @Before
    public void startEchoServer() throws Exception {
        // The password and the 'server' alias must match the server.p12 resource in this class's
        // package.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("server.p12")) {
            keys.load(in, password);
        }
        certificate = (X509Certificate) keys.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given, so the defaults apply; the server only needs its own key.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port, and binding to loopback keeps the server off other
        // interfaces.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = lastClient = server.accept();
                    // With autoClose true, closing the TLS socket also closes the accepted raw
                    // socket.
                    SSLSocket layered = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
                    layered.setUseClientMode(false);
                    // Each connection echoes on its own thread, so the acceptor can go back to
                    // accepting.
                    new Thread(() -> echo(layered)).start();
                } catch (Exception closed) {
                    // accept throws once teardown closes the server socket, and that ends the
                    // acceptor.
                    return;
                }
            }
        });
        // As a daemon it cannot keep the JVM alive if teardown never runs.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void echo(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[256];
            // read returns -1 at end of stream, which ends the loop and closes the socket through
            // try-with-resources. Flushing each chunk sends the echo at once.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
            // the client refused the handshake or went away
        }
    }

    @After
    public void stopEchoServer() throws Exception {
        server.close();
        if (defaultTls != null) SSLContext.setDefault(defaultTls);
        System.clearProperty("air.ssl.answer");
    }

    /**
     * Polls up to 1000 times at 10 ms each (about ten seconds), then asserts, so a timeout fails
     * showing the expected and actual state.
     */
    private static void awaitState(AndroidSecureSocket socket, int state) throws InterruptedException {
        for (int i = 0; i < 1000 && socket.getSocketState() != state; i++) Thread.sleep(10);
        assertEquals(state, socket.getSocketState());
    }

    private AndroidSecureSocket untrusted() throws InterruptedException {
        AndroidSecureSocket socket = new AndroidSecureSocket();
        // The state changes after this call returns, which is why callers wait on it.
        socket.createSSLSocket(HOST, server.getLocalPort());
        // The self-signed certificate is not trusted by default, so the socket stops at 4 awaiting
        // a decision.
        awaitState(socket, 4);
        return socket;
    }

    private AndroidSecureSocket connected() throws InterruptedException {
        AndroidSecureSocket socket = untrusted();
        // Action 2 proceeds past the untrusted certificate, which moves the socket to 3.
        socket.setCertErrAction(2);
        awaitState(socket, 3);
        return socket;
    }

    @Test
    public void proceedingPastAnUntrustedCertificateConnectsAndEchoes() throws Exception {
        AndroidSecureSocket socket = connected();

        socket.sendDatatoServer("hello".getBytes("UTF-8"));
        byte[] buffer = new byte[64];
        int n = 0;
        // A read returns 0 until data has arrived, so it is retried up to 500 times until the echo
        // gives a nonzero count.
        for (int i = 0; i < 500 && n == 0; i++) n = socket.receiveDataFromServer(buffer);
        assertEquals("hello", new String(buffer, 0, n, "UTF-8"));

        assertEquals("localhost", socket.serverCertCN(true));
        // Each field accessor returns a single value; the organization keeps its quotes and is not
        // split at its comma.
        assertEquals("\"Example, Inc.\"", socket.serverCertOrg(true));
        assertEquals("Games", socket.serverCertOU(true));
        assertEquals("MY", socket.serverCertCountry(true));
        assertEquals(SUBJECT, socket.serverCertDN(false));
        assertEquals(3, socket.serverCertVersion());
        ZonedDateTime notAfter = certificate.getNotAfter().toInstant().atZone(ZoneOffset.UTC);
        // The expiry comes back as UTC fields in java.util.Date style: year minus 1900, zero-based
        // month, then day, hour, minute and second. For example, 2030-03-05 12:00:00 UTC gives
        // {130, 2, 5, 12, 0, 0}.
        assertArrayEquals(new int[] {notAfter.getYear() - 1900, notAfter.getMonthValue() - 1,
                notAfter.getDayOfMonth(), notAfter.getHour(), notAfter.getMinute(), notAfter.getSecond()},
                socket.serverCertNotAfter());

        socket.closeSocket();
        // After closeSocket the state returns to 0.
        awaitState(socket, 0);
    }

    @Test
    public void sendsInQuickSuccessionArriveInOrder() throws Exception {
        AndroidSecureSocket socket = connected();
        StringBuilder sent = new StringBuilder();
        // 200 short sends go out back to back. Each one ends with a comma, so any reordered or
        // dropped piece changes the echoed string.
        for (int i = 0; i < 200; i++) {
            String payload = i + ",";
            sent.append(payload);
            socket.sendDatatoServer(payload.getBytes("UTF-8"));
        }
        StringBuilder echoed = new StringBuilder();
        byte[] buffer = new byte[256];
        // Reads continue until as many characters have returned as were sent, or 1000 reads pass;
        // a read of 0 adds nothing.
        for (int i = 0; i < 1000 && echoed.length() < sent.length(); i++) {
            int n = socket.receiveDataFromServer(buffer);
            echoed.append(new String(buffer, 0, n, "UTF-8"));
        }
        assertEquals(sent.toString(), echoed.toString());
    }

    @Test
    public void aReadTimeoutStaysConnectedButAResetConnectionDoesNot() throws Exception {
        AndroidSecureSocket socket = connected();
        // A read with nothing to return gives 0 and leaves the socket connected at 3.
        assertEquals(0, socket.receiveDataFromServer(new byte[8]));
        assertEquals(3, socket.getSocketState());

        // SO_LINGER with timeout 0 makes close send a TCP reset, and within 500 reads the socket
        // must drop to 0.
        lastClient.setSoLinger(true, 0);
        lastClient.close();
        for (int i = 0; i < 500 && socket.getSocketState() == 3; i++) socket.receiveDataFromServer(new byte[8]);
        assertEquals(0, socket.getSocketState());
    }

    @Test
    public void aTrustedCertificateConnectsOnlyToTheHostItNames() throws Exception {
        // A trust store holding only this certificate becomes the JVM default SSLContext, so the
        // handshake trusts the server; the old default is kept for teardown.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        defaultTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);

        AndroidSecureSocket named = new AndroidSecureSocket();
        named.createSSLSocket("localhost", server.getLocalPort());
        // Connecting by the name the certificate carries reaches 3 without a decision step.
        awaitState(named, 3);
        named.closeSocket();

        AndroidSecureSocket other = new AndroidSecureSocket();
        other.createSSLSocket(HOST, server.getLocalPort());
        // Connecting to the same server by address ends at 0 even though the certificate is
        // trusted.
        awaitState(other, 0);
    }

    @Test
    public void closingOnAnUntrustedCertificateLeavesNoSocket() throws Exception {
        AndroidSecureSocket socket = untrusted();
        // Action 1 closes: the state drops to 0 and a later read returns 0 bytes.
        socket.setCertErrAction(1);
        awaitState(socket, 0);
        assertEquals(0, socket.receiveDataFromServer(new byte[8]));
    }

    @Test
    public void askingTheUserFollowsTheDialogsAnswer() throws Exception {
        // With air.ssl.answer set to session, action 0 connects; once the property is cleared, the
        // same action ends at 0.
        System.setProperty("air.ssl.answer", "session");
        AndroidSecureSocket trusted = untrusted();
        trusted.setCertErrAction(0);
        awaitState(trusted, 3);
        trusted.closeSocket();

        System.clearProperty("air.ssl.answer");
        AndroidSecureSocket refused = untrusted();
        refused.setCertErrAction(0);
        awaitState(refused, 0);
    }

    @Test
    public void nothingListeningIsNotConnected() throws Exception {
        int port;
        // Binding a port and closing it at once leaves a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        AndroidSecureSocket socket = new AndroidSecureSocket();
        socket.createSSLSocket(HOST, port);
        awaitState(socket, 0);
    }
}
