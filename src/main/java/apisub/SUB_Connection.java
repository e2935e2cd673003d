/*
 * Offers Connection's constructors and its close, connection check, send and receive calls under
 * capitalized names. Each one passes its arguments unchanged to the superclass method.
 */
package apisub;

import java.net.ServerSocket;

/**
 * 
 * Class that wraps Connection class with a SUB section 
 */
public class SUB_Connection extends Connection{

    public SUB_Connection(String host, int port, boolean ssl, String protocol){
        super(host, port, ssl, protocol);
    }
    public SUB_Connection(String host, int port, boolean ssl){
        super(host, port, ssl);
    }
    public SUB_Connection(int port, boolean ssl){
        super(port, ssl);
    }
    public SUB_Connection(ServerSocket sock){
        super(sock);
    }
    public void Close (){
        // This closes the listening server socket too, not just this connection's socket.
        super.close();
    }
    public boolean IsConnected (){
        // This only probes the socket on client connections; server connections return their
        // stored flag.
        return super.isConnected();
    }
    public String SendMsg (String s, int timeout){
        return super.sendMsg(s, timeout);
    }
    public String SendMsg (String s, int timeout1, int timeout2){
        return super.sendMsg(s, timeout1, timeout2);
    }
    public String ReceiveMsg (int timeout){
        return super.receiveMsg(timeout);
    }
    public String ReceiveMsg (int timeout1, int timeout2){
        return super.receiveMsg(timeout1, timeout2);
    }
  //==============================================================================
    public static String cvsRevision(){
        String s = "$Revision: 1.10 $";
        int i = s.lastIndexOf('$');
        
        return s.substring(11, i);
    }   
}
