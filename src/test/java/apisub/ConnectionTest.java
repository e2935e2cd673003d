/*
 * Tests of Connection over loopback TCP, plus helpers that TransactionTest reuses. Each link picks
 * a free port and runs the blocking server constructor on the shared cached pool. Meanwhile the
 * calling thread connects with retries, then collects the server end through a bounded wait.
 * Exchanges that block for a reply run in the background while the other end answers from the test
 * thread.
 */
package apisub;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;

public class ConnectionTest{
    static final ExecutorService POOL = Executors.newCachedThreadPool();

    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed on return so a
     * Connection can listen there.
     */
    static int freePort() throws Exception{
        try(ServerSocket s = new ServerSocket(0)){
            return s.getLocalPort();
        }
    }

    static <T> Future<T> background(Callable<T> task){
        return POOL.submit(task);
    }

    static <T> T await(Future<T> f) throws Exception{
        // Bounds every background wait to 10 seconds, so a stuck peer fails with a timeout instead
        // of hanging the test.
        return f.get(10, TimeUnit.SECONDS);
    }

    /** Connects a client, retrying while the server thread is not yet listening. */
    static <C extends Connection> C connect(Supplier<C> client) throws Exception{
        C c = client.get();
        // Up to 50 attempts 100 ms apart, about 5 seconds, because the server thread may not be
        // listening yet; each retry builds a fresh client.
        for(int i = 0; i < 50 && !c.isConnected(); i++){
            Thread.sleep(100);
            c = client.get();
        }
        assertTrue(c.isConnected());
        return c;
    }

    /** Client and server ends of a plain TCP link: [0] client, [1] server. */
    static Connection[] link() throws Exception{
        int port = freePort();
        // The server constructor only returns once a client has connected, so it must run off this
        // thread.
        Future<Connection> server = background(() -> new Connection(port, false));
        Connection client = connect(() -> new Connection("localhost", port, false));
        return new Connection[]{ client, await(server) };
    }

    static void assertRoundTrip(Connection client, Connection server) throws Exception{
        // With a positive timeout sendMsg waits for and returns the peer's reply, so it runs in
        // the background while the server answers here.
        Future<String> answer = background(() -> client.sendMsg("ping", 5));
        assertEquals("ping", server.receiveMsg(5));
        // A timeout of -1 sends without waiting for a reply and returns null.
        assertNull(server.sendMsg("pong", -1));
        assertEquals("pong", await(answer));
    }

    @Test(timeout = 30000)
    public void plainLinkCarriesStringAndByteMessages() throws Exception{
        Connection[] c = link();
        assertRoundTrip(c[0], c[1]);
        // too long for the 4-digit header: not sent, and the stream stays in step
        assertNull(c[0].sendMsg("x".repeat(9996), -1));
        assertRoundTrip(c[0], c[1]);
        // Covers a zero byte and 255, which must arrive unchanged.
        byte[] bytes = { 0, 1, 2, (byte)255, 'x' };
        assertNull(c[1].sendByteMsg(bytes, -1, 0));
        assertArrayEquals(bytes, c[0].receiveByteMsg(5));
        c[0].close();
        c[1].close();

        // Nothing listens on a fresh free port, so this connection fails; sending returns null,
        // and both close calls must not throw on it.
        Connection nobody = new Connection("localhost", freePort(), false);
        assertFalse(nobody.isConnected());
        assertNull(nobody.sendMsg("ping", 1));
        nobody.closeConnection();
        nobody.close();
    }

    @Test(timeout = 30000)
    public void timeoutsReturnNullAndKeepTheLink() throws Exception{
        Connection[] c = link();
        long start = System.currentTimeMillis();
        // No message is sent, so this returns null once its 200 argument runs out, well under the
        // 3-second check.
        assertNull(c[1].receiveMsg(0, 200));
        assertTrue(System.currentTimeMillis() - start < 3000);

        start = System.currentTimeMillis();
        // With -1 the call returns at once, under a second, yet the message is still delivered.
        assertNull(c[0].sendMsg("no answer", -1));
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals("no answer", c[1].receiveMsg(5));
        assertRoundTrip(c[0], c[1]);
    }

    @Test(timeout = 30000)
    public void oneListenerServesTheNextClient() throws Exception{
        int port = freePort();
        Future<Connection> first = background(() -> new Connection(port, false));
        Connection client1 = connect(() -> new Connection("localhost", port, false));
        Connection server1 = await(first);
        assertRoundTrip(client1, server1);
        // Only the accepted link is closed; the listener stays open, so getNewConnection on the
        // same object can accept a second client on the same port.
        server1.closeConnection();

        Future<Connection> second = background(server1::getNewConnection);
        Connection client2 = connect(() -> new Connection("localhost", port, false));
        Connection server2 = await(second);
        assertTrue(server2.isConnected());
        assertRoundTrip(client2, server2);
        server1.close();
    }

    @Test(timeout = 30000)
    public void sslLinkWithSelfSignedKey() throws Exception{
        // The keystore named by the test.keystore property serves as both key store and trust
        // store, so its self-signed key is trusted.
        String keystore = System.getProperty("test.keystore");
        System.setProperty("javax.net.ssl.keyStore", keystore);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        Connection.setTrustStore(keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        int port = freePort();
        Future<Connection> server = background(() -> new Connection(port, true));
        Connection client = connect(() -> new Connection("localhost", port, true, "TLS"));
        assertRoundTrip(client, await(server));

        // the key names localhost, not 127.0.0.1: the handshake must fail
        int other = freePort();
        Future<Connection> server2 = background(() -> new Connection(other, true));
        // The TCP connect succeeds, but the handshake fails, so the send returns null and the
        // server reads null.
        Connection byAddress = connect(() -> new Connection("127.0.0.1", other, true, "TLS"));
        Future<String> got = background(() -> await(server2).receiveMsg(5));
        assertNull(byAddress.sendMsg("ping", -1));
        assertNull(await(got));
    }

    @Test(timeout = 30000)
    public void licenceChecksRefuseEveryTransmission() throws Exception{
        Connection[] c = link();
        // Plain LicensedConnection objects on both ends leave messages flowing.
        c[0].setLicensedConnection(new LicensedConnection());
        c[1].setLicensedConnection(new LicensedConnection());
        assertRoundTrip(c[0], c[1]);

        // A LicensedConnection built with 5 on the sender makes it refuse to send, so the receiver
        // sees nothing within 300 ms.
        c[0].setLicensedConnection(new LicensedConnection(5));
        assertNull(c[0].sendMsg("licensed", -1));
        assertNull(c[1].receiveMsg(0, 300));

        c[0].setLicensedConnection(new LicensedConnection());
        // The same check on the receiving end makes it return null even though the sender
        // transmits.
        c[1].setLicensedConnection(new LicensedConnection(5));
        assertNull(c[0].sendMsg("plain", -1));
        assertNull(c[1].receiveMsg(5));
    }
}
