package example;

import apisub.SUB_Connection;
import apisub.SUB_Transaction;

/**
 * Sends a transaction made of the name=value arguments to an echo server
 * on the given port, which answers with the fields it got plus fields=n.
 * Usage: java -cp target/classes example/Echo.java port name=value...
 */
public class Echo{
    public static void main(String[] args) throws Exception{
        int port = Integer.parseInt(args[0]);
        Thread server = new Thread(() -> {
            SUB_Connection conn = new SUB_Connection(port, false);
            SUB_Transaction t = new SUB_Transaction();
            int n = t.ReceiveTransaction(conn, 10);
            t.PutIField("fields", n);
            // With -1 the reply is sent without waiting for an answer.
            t.SendTransaction(conn, -1);
        });
        server.start();

        SUB_Connection client = new SUB_Connection("localhost", port, false);
        // The server thread may not be listening yet, so this retries up to 50 times, 100 ms apart
        // (about 5 seconds).
        for(int i = 0; i < 50 && !client.IsConnected(); i++){
            Thread.sleep(100);
            client = new SUB_Connection("localhost", port, false);
        }
        SUB_Transaction t = new SUB_Transaction();
        for(int i = 1; i < args.length; i++){
            int eq = args[i].indexOf('=');
            // Each argument after the port must contain '='. It splits at the first one, so
            // "a=b=c" gives name a and value b=c.
            t.PutField(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        int n = t.SendTransaction(client, 10);
        System.out.println(n + " fields: " + t.EncodeMsg());
        client.Close();
        server.join();
    }
}
