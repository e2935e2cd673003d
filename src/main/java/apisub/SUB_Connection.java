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
        super.close();
    }
    public boolean IsConnected (){
        return super.isConnected();
    }
    public String SendMsg (String str, int i){
        return super.sendMsg(str, i);
    }
    public String SendMsg (String str, int i, int j){
        return super.sendMsg(str, i, j);
    }
    public String ReceiveMsg (int i){
        return super.receiveMsg(i);
    }
    public String ReceiveMsg (int i, int j){
        return super.receiveMsg(i, j);
    }
  //==============================================================================
    public static String cvsRevision(){
        String s = "$Revision: 1.10 $";
        int i = s.lastIndexOf('$');
        
        return s.substring(11, i);
    }   
}
