/*
 * Tests Transaction as a map of named string fields. Typed setters and getters convert through the
 * stored text, and a frozen mode rejects all but put. Encoding and decoding use pipe separators by
 * default or caller-chosen separators. A request and reply are also exchanged over a
 * ConnectionTest link, and the SUB_ wrapper classes are run through the same exchange.
 */
package apisub;

import static org.junit.Assert.*;

import java.util.concurrent.Future;

import org.junit.Test;

public class TransactionTest{

    @Test
    public void typedFieldsAndFrozenMode(){
        Transaction t = new Transaction();
        t.putField("amount", "150");
        t.putFField("rate", 1.5f);
        t.putIField("count", 7);
        t.putLField("id", 1234567890123L);
        assertEquals("150", t.getField("amount"));
        // The text "150" parses as int, long or float on read.
        assertEquals(150, t.getIField("amount"));
        assertEquals(150L, t.getLField("amount"));
        assertEquals(150f, t.getFField("amount"), 0f);
        assertEquals(1.5f, t.getFField("rate"), 0f);
        assertEquals(7, t.getIField("count"));
        // An int field is stored as text, so reading it as a string gives "7".
        assertEquals("7", t.getField("count"));
        assertEquals(1234567890123L, t.getLField("id"));
        assertNull(t.getField("missing"));
        // A missing field reads as null from getField and 0 from getIField.
        assertEquals(0, t.getIField("missing"));

        assertTrue(t.existsField("count"));
        t.deleteField("count");
        assertFalse(t.existsField("count"));
        t.clearMsg();
        assertFalse(t.existsField("amount"));

        // In freeze mode only put changes the contents: putField, putIField, deleteField and
        // decode all leave the single "code" field as it was.
        Transaction frozen = new Transaction(Transaction.MODE_FREEZE);
        frozen.put("code", "0200");
        frozen.putField("amount", "150");
        frozen.putIField("count", 1);
        frozen.deleteField("code");
        assertEquals("0200", frozen.getField("code"));
        assertEquals(1, frozen.size());
        assertEquals(0, frozen.decode("|amount=150|"));
        assertEquals("0200", frozen.getField("code"));
    }

    @Test
    public void encodeAndDecode(){
        Transaction t = new Transaction();
        t.putField("code", "0200");
        t.putIField("amount", 150);
        String s = t.encode();
        // Each field is framed by pipes; field order is not fixed, hence the contains checks.
        assertTrue(s, s.startsWith("|") && s.endsWith("|"));
        assertTrue(s, s.contains("|code=0200|") && s.contains("|amount=150|"));
        Transaction back = new Transaction();
        assertEquals(2, back.decode(s));
        assertEquals("0200", back.getField("code"));
        assertEquals(150, back.getIField("amount"));
        // Decoding replaces earlier contents; the segment without '=' is skipped, giving a count
        // of 1 and dropping "amount".
        assertEquals(1, back.decode("|code=0210|no value|"));
        assertFalse(back.existsField("amount"));

        s = t.encode(";", ":", false, false);
        // With these arguments there are no outer separators; either field order is accepted.
        assertTrue(s, s.equals("code:0200;amount:150") || s.equals("amount:150;code:0200"));
        assertEquals(2, back.decode(s, ";", ":", false, false));
        assertEquals("0200", back.getField("code"));
    }

    @Test(timeout = 30000)
    public void transactionOverALink() throws Exception{
        Connection[] c = ConnectionTest.link();
        Transaction request = new Transaction();
        request.putField("code", "0200");
        request.putField("amount", "150");
        // A send with a positive timeout waits for the reply and merges its fields into the
        // request, so the count becomes 3 and "code" becomes "0210".
        Future<Integer> answered = ConnectionTest.background(() -> request.send(c[0], 5));

        Transaction got = new Transaction();
        assertEquals(2, got.receive(c[1], 5));
        got.putField("code", "0210");
        got.putField("resp", "00");
        // With -1 send does not wait and returns -1.
        assertEquals(-1, got.send(c[1], -1));
        assertEquals(3, (int)ConnectionTest.await(answered));
        assertEquals("0210", request.getField("code"));
        assertEquals("00", request.getField("resp"));

        // No reply arrives within 300 ms, so the send returns -1.
        assertEquals(-1, request.send(c[0], 0, 300));
    }

    @Test(timeout = 30000)
    public void subCallsCarryTheSameExchange() throws Exception{
        int port = ConnectionTest.freePort();
        Future<SUB_Connection> accepted = ConnectionTest.background(() -> new SUB_Connection(port, false));
        SUB_Connection client = ConnectionTest.connect(() -> new SUB_Connection("localhost", port, false));
        SUB_Connection server = ConnectionTest.await(accepted);

        SUB_Transaction request = new SUB_Transaction();
        request.PutField("code", "0200");
        Future<Integer> answered = ConnectionTest.background(() -> request.SendTransaction(client, 5));
        SUB_Transaction got = new SUB_Transaction();
        assertEquals(1, got.ReceiveTransaction(server, 5));
        assertEquals("0200", got.GetField("code"));
        got.PutField("resp", "00");
        // The reply is sent as a raw encoded string, which SendTransaction on the client still
        // decodes into two fields.
        assertNull(server.SendMsg(got.EncodeMsg(), -1));
        assertEquals(2, (int)ConnectionTest.await(answered));
        assertEquals("00", request.GetField("resp"));

        // SUB_Connection also carries plain string messages with the same blocking send.
        Future<String> reply = ConnectionTest.background(() -> client.SendMsg("ping", 5));
        assertEquals("ping", server.ReceiveMsg(5));
        server.SendMsg("pong", -1);
        assertEquals("pong", ConnectionTest.await(reply));
        assertTrue(client.IsConnected());
        client.Close();
        // After Close, IsConnected reports false.
        assertFalse(client.IsConnected());
        server.Close();
    }
}
