package apisub;

import javax.net.ssl.SSLContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class encapsuates communications through TCP/IP between a client 
 * and a server. Both sides use the same class to exchange information 
 * by means of Strings
 */
public class Connection{
    /**
     * Class-wide switches. SLEEP adds fixed pauses of 5 and 2 seconds in receiveByteMsg. USE_LOG
     * gates every log line. USE_LIC decides whether setLicensedConnection keeps the object it is
     * given.
     */
    private static boolean SLEEP = false;
    private static boolean USE_LOG = false;
    private static boolean USE_LIC = true;
    private static boolean s_sslInitialized = false;
    /**
     * One formatter shared by all instances and threads through log.
     */
    private static SimpleDateFormat s_dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSS");
    private Socket    i_sock;
    private ServerSocket i_ssock;
    /**
     * When non-null, outgoing payloads are transformed and incoming payloads checked through this
     * object. When null, bytes pass through unchanged.
     */
    private LicensedConnection i_license;
    private boolean   i_connected = false;
    private boolean   i_client;
    private String    i_host;
    private int       i_port;
    private boolean   i_ssl;
    private String    i_protocol;

    static {
        // Printed when the class loads, whatever the value of USE_LOG.
        System.out.println("inicializando Connection");
    }
//==============================================================================
    public Connection(String host, int port, boolean ssl){
        // A null protocol makes clientConnect fall back to "SSL" when ssl is true.
        this(host, port, ssl, null);
    }
//==============================================================================
    /**
    * Client constructor. Creates a socket and tries to connect to the host. 
    * The connection can be checked by the isConnected method.
    * @param host The server host name or IP address
    * @param port The connection port
    * @param ssl Indicates whether SSL protocol must be used as transport layer
    * @param protocol For ssl purposes, the protocol used (SSL, TLS, etc). 
    *   Will be ignored if ssl == false
    */
    public Connection(String host, int port, boolean ssl, String protocol){
    try{
      // The provider is added at most once per run. If getProvider returns null, addProvider
      // throws and the catch only logs it. The flag then stays false, so the next SSL constructor
      // tries again.
      if( ssl && !s_sslInitialized ){
        Security.addProvider( Security.getProvider("SunJSSE") );
        s_sslInitialized = true;
      }
    }catch(Exception e){
      log(e.toString());
    }
        i_host = host;
        i_port = port;
    i_ssl = ssl;
        i_protocol = protocol;
        i_client = true;
        // Connects at once. Failures are not thrown; they leave isConnected() false.
        clientConnect();
    }
//==============================================================================
    /**
    * Server constructor. 
    * @param port The connection port
    * @param ssl Indicates whether SSL protocol must be used as transport layer
    */
    public Connection(int port, boolean ssl){
        // Set before accept so that only an IOException leaves it false.
        i_connected = true;
        i_client = false;
        try{
          if( ssl ){
            if( !s_sslInitialized ){
              Security.addProvider( Security.getProvider("SunJSSE") );
              s_sslInitialized = true;
            }
            SSLServerSocketFactory f = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
            // i_ssock is kept so that getNewConnection can accept further clients on the same
            // port.
            i_ssock = f.createServerSocket(port);
          }else{
            i_ssock = new ServerSocket(port);
          }          
            // Blocks until a client connects, so the constructor does not return before that.
            i_sock = i_ssock.accept();
        }catch(IOException e){
            // the connection stays marked as not connected
            i_connected = false;
        }
    }
//==============================================================================
    /**
    * Server constructor. 
    * @param sock An already created server socket
    */
    public Connection(ServerSocket sock){
        i_connected = true;
        i_client = false;
        try{
            // Blocks until a client connects. The caller keeps ownership of sock: i_ssock stays
            // null, so close() on this connection leaves sock open.
            i_sock = sock.accept();
        }catch(IOException e){
            // the connection stays marked as not connected
            i_connected = false;
        }
    }
//==============================================================================
    private void clientConnect(){
        log("clientConnect: host=["+i_host+"], port="+i_port+", ssl:"+i_ssl);        
        // Optimistic: every catch below resets it, so a client counts as connected only if its
        // socket was created.
        i_connected = true;
        try{
            if( i_ssl ){
                if( i_protocol == null )
                    i_protocol = "SSL";            
                SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
                SSLContext ctx = SSLContext.getInstance(i_protocol);
                // Null key and trust managers select the defaults, so the server certificate is
                // checked against the default truststore, which setTrustStore can redirect.
                ctx.init(null, null, secureRandom);
                SSLSocketFactory f = ctx.getSocketFactory();
                // The SSL handshake runs on the first read or write, not here. Certificate or
                // host-name failures therefore surface in sendByteMsg or receiveByteMsg, not as a
                // failed connect.
                SSLSocket s = (SSLSocket)f.createSocket(i_host, i_port);
                SSLParameters params = s.getSSLParameters();
                // Makes the handshake also check that the server certificate matches i_host, as
                // HTTPS clients do.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
                i_sock = s;
            }else{
                i_sock = new Socket(InetAddress.getByName(i_host), i_port);
            }
        }catch(UnknownHostException e){
            i_connected = false;
            log(e.toString());
        }catch(IOException e){
            i_connected = false;
            log(e.toString());
        }catch(Exception e){
            i_connected = false;
            log(e.toString());
        }
    }
//==============================================================================    
    public void setLicensedConnection(LicensedConnection lc)
    {
        // With USE_LIC false the argument is discarded and messages travel untransformed.
        if(USE_LIC)
            i_license = lc;
        else
            i_license = null;
    }
//==============================================================================    
    /**
    * Creates a new connection accepting incoming connections on the original server socket. 
    */
    public Connection getNewConnection(){
        // Only meaningful on a connection made by the port constructor, the only one that stores
        // i_ssock. The returned connection holds no server socket, so closing it leaves the
        // listener open.
        return new Connection(i_ssock);
    }
//==============================================================================    
    /*
     * Closes the connection and the server socket, if any.
     */
    public void close(){
        try{
            // Also closes the listening socket, so no further getNewConnection call can accept.
            // Use closeConnection to keep listening.
            if(i_sock!=null)
                i_sock.close();
            if(i_ssock!=null)
                i_ssock.close();
        }catch(IOException e){
            // we don't do anything here
        }
        i_connected = false;
    }
//==============================================================================    
    /*
     * Closes only the socket of this connection, leaving the server
     *  socket open.
     */
    public void closeConnection(){
        try{
            if(i_sock!=null)
                i_sock.close();
        }catch(IOException e){
            // we don't do anything here
        }
        i_connected = false;
    }
//==============================================================================    
    /**
    * Returns false if the connection has been broken. For client connections
    *  this checks the socket input stream; server connections only report
    *  the stored state.
    */
    public boolean isConnected(){
        // Only clients probe the socket. available() throws once the socket is closed, which marks
        // the connection broken and closes it.
        if(i_client&&i_connected){
            try{
                i_sock.getInputStream().available();
            }catch(IOException e){
                i_connected = false;
                close();
            }
        }
        return i_connected;
    }
//==============================================================================
    /**
     * Send a message. 
     * @param s The message to be send
     * @param timeout Time to wait for a response. A 0 value means wait forever, 
     *  and a -1 value it doesn't wait for a response. 
     * @return The response received, or null if there is no response before 
     *   timeout 
     */
    public String sendMsg(String s, int timeout){
        return sendMsg(s, timeout, 0);
    }
//==============================================================================
    /**
     * Send a message. 
     * @param s The message to be send
     * @param timeout1 Time to wait for a response (seconds part).
     *  A 0 value means wait forever, and a -1 value it doesn't wait 
     *  for a response. 
     * @param timeout2 Time to wait for a response (milliseconds part).
     * @return The response received, or null if there is no response before 
     *   timeout 
     */
    public String sendMsg(String s, int timeout1, int timeout2){
        // Uses the platform default charset for both encoding and decoding, so both ends must
        // share it.
        byte[] baResp = sendByteMsg( s.getBytes(), timeout1, timeout2 );
        if( baResp == null )
            return null;
        
        return new String( baResp );
    }
//==============================================================================
    /*
     * Sends a bunch of bytes
     * 
     */
    public synchronized byte[] sendByteMsg(byte buffer[], int timeout1, int timeout2){
        // Synchronized like receiveByteMsg on the same instance, and the lock is reentrant. A
        // request and its reply are therefore not interleaved with another thread's exchange on
        // this connection.
        log("sendByteMsg: len="+buffer.length);
        if(!isConnected()){
            log("sendByteMsg: error, no esta conectado");
            return null;
        }
        try{
          // The license transform runs before the header is built, so the length counts the
          // transformed bytes.
          if( i_license != null )
            buffer = i_license.getLicensedTrn( buffer );
            
          if( buffer == null ){
            log("sendByteMsg: error al obtener el mensaje encriptado");
            return null;
        }

          // Frame layout: four ASCII decimal digits giving the total length including the header,
          // then the payload. A 10-byte payload goes out as "0014". The largest payload is 9995
          // bytes, with header "9999".
          String sl = Integer.toString( 4 + buffer.length );
          if( sl.length() > 4 ){
            log("sendByteMsg: error, el mensaje no cabe en la cabecera de 4 digitos");
            return null;
          }
          // Left-pads with zeros, so "14" becomes "0014".
          while ( sl.length() < 4 )
              sl = "0" + sl;
            log("sendByteMsg: a punto de crear el outputstream");
          DataOutputStream os = new DataOutputStream(i_sock.getOutputStream());
            log("sendByteMsg: a punto de escribir el mensaje");
            os.write(sl.getBytes());

            os.write(buffer);
            log("sendByteMsg: mensaje escrito");
            // A timeout1 of -1 means no reply is read: the message is written and null returned.
            if(timeout1==-1){
                return null;
            }
        }catch(InterruptedIOException e){
            // A write timeout or interruption returns null but leaves the socket open, unlike the
            // other I/O errors below.
            log("sendByteMsg: ["+e+"]");
            return null;
        }catch(IOException e){
            log("sendByteMsg: ["+e+"]");
            // Any other write error closes the socket, and the server socket if there is one.
            close();
            return null;
        }
        log("sendByteMsg: llamando a receiveByteMsg");
        return receiveByteMsg(timeout1, timeout2);
    }

    /**
     * Receive a message 
     * @param timeout Time to wait for a response. A 0 value means wait forever.
     * @return The response received, or null if there is no message before 
     *   timeout 
     */
    public String receiveMsg(int timeout){
        return receiveMsg( timeout, 0 );
    }
//==============================================================================
    /**
     * Receive a message 
     * @param timeout1 Time to wait for a response (seconds part).
     *  A 0 value means wait forever.
     * @param timeout2 Time to wait for a response (milliseconds part).
     * @return The response received, or null if there is no message before 
     *   timeout 
     */
    public String receiveMsg(int timeout1, int timeout2){
        byte[] baResp = receiveByteMsg( timeout1, timeout2 );
        if (baResp==null)
            return null;
        return new String( baResp );
    }
//==============================================================================
    /**
     * Receive a message 
     * @param timeout Time to wait for a response. A 0 value means wait forever.
     * @return The response received as a byte array, or null if there 
     *  is no message before timeout 
     */
    public byte[] receiveByteMsg(int timeout){
        return receiveByteMsg(timeout, 0);
    }
//==============================================================================
    /**
     * Receive a message 
     * @param timeout1 Time to wait for a response (seconds part). 
     *  A 0 value means wait forever.
     * @param timeout2 Time to wait for a response (milliseconds part).
     * @return The response received as a byte array, or null if there 
     *  is no message before timeout 
     */
    public synchronized byte[] receiveByteMsg(int timeout1, int timeout2){
        if(!isConnected()){
            log("receiveByteMsg: error, no esta conectado");
            return null;
        }
        try{
            byte len[] = new byte[4];
            DataInputStream in = new DataInputStream(i_sock.getInputStream());
            // Combined timeout in milliseconds: 2 and 500 give 2500. Zero or negative becomes
            // setSoTimeout(0), which waits forever.
            int to = timeout1*1000+timeout2;
            if(to<=0){
                to = 0;
            }
            log("receiveByteMsg: timeout="+to);
            i_sock.setSoTimeout(to);
            log("receiveByteMsg: a punto de leer el primer byte");
            if(SLEEP)
              Thread.currentThread().sleep(5000);
            // Only this first byte is bounded by the caller's timeout. Once it arrives, the other
            // three header digits must follow within 5 seconds.
            len[0] = in.readByte();
            log("receiveByteMsg: byte leido");
            log("receiveByteMsg: seteando timeout a 5 y leyendo longitud");
            i_sock.setSoTimeout(5000);
            in.readFully(len, 1, 3);
            int length;
            try{
                // Header text that is not a number is read as an empty message rather than treated
                // as an error.
                length = Integer.parseInt(new String(len));
            }catch(NumberFormatException e){
                length=0;
            }

            // the length header counts its own 4 bytes
            if ( length > 4 )
                length -= 4;
            else
                length = 0;
            // A header of "0004" or less, or one that cannot be parsed, yields an empty array,
            // which is still returned as a message.
            byte data[] = new byte[length];
            int read = 0;
            int off = 0;
            log("receiveByteMsg: a punto de leer "+length+" bytes");
            if(SLEEP)
              Thread.currentThread().sleep(2000);
            // read may return fewer bytes than asked, so the loop runs until the declared length
            // is filled. End of stream in the middle of the body becomes EOFException, which
            // closes the connection.
            while (length > 0){
                read = in.read(data, off, length);
                if (read < 0)
                    throw new EOFException();
                length -= read;
                off += read;
            }
            log("fin del loop de lectura, leidos="+off);            
            // A payload that fails the license check is returned as null, but the connection stays
            // open.
            if( i_license != null && !i_license.isValidTrn( data ) ){
                log("Error en mac del mensaje recibido");
                return null;
            }
            return data;
        }catch(InterruptedIOException e){
            // A SocketTimeoutException lands here: null is returned and the socket stays open.
            log("receiveByteMsg: ["+e+"]");
            return null;
        }catch(IOException e){
            log("receiveByteMsg: ["+e+"]");
            // Other read errors, including EOF, close the connection so that isConnected() reports
            // false.
            close();
            return null;
        }catch(InterruptedException e){
            // Reachable only through the SLEEP pauses.
            log("receiveByteMsg: timeout interrupted! ["+e+"]");
            return null;
        }
    }
//==============================================================================
    /**
     * Sets the truststore location. To verify the server
     *  certificate chain, the client application nees a list of
     *  trusted certificate authorities. This file contains such a list.
     * This is a system property and will be shared across all applications
     *  inside the same JVM, so be sure this is the very same truststore
     *  that everybody is using, or what you expect
     * @param ts File name
     */
    public static void setTrustStore(String ts){
        // Call this before opening the SSL client connections that should use it.
        System.setProperty ("javax.net.ssl.trustStore", ts);
    }
//==============================================================================
    public static void log(String s){
        if(Connection.USE_LOG){
            System.out.println(s_dateFormat.format(new Date())+": "+s);
        }
    }
//==============================================================================
  public static String cvsRevision(){
        String s = "$Revision: 1.5 $";
        int i = s.lastIndexOf('$');
        
        // Skips the 11 characters of "$Revision: " and stops before the closing '$'. So
        // "$Revision: 1.5 $" yields "1.5 ", with its trailing space.
        return s.substring(11, i);
  }  
}
