package apisub;

/**
 * This class encapsuates a transaction (a group of fields identified by 
 * a code). Is a wrapper for the Transaction class including a SUB section 
 */
public class SUB_Transaction extends Transaction{
    /**
     * Defaults to MODE_NOFREEZE, so the Put, Delete and Decode methods take effect.
     */
    public SUB_Transaction(){
    	  super();
    }
    public SUB_Transaction(int mode){
    	  super(mode);
    }
    public SUB_Transaction(int mode, String str){
        super(mode);
    }
//==============================================================================    
    /**
     * Clear the contents of the transaction
     */
    public void ClearMsg(){
        // Empties the transaction even in MODE_FREEZE, because clearMsg does not check the mode.
        clearMsg();         
    }
//==============================================================================    
    /**
     *
     * Check if a specific field exists
     * @param nr Field name
     * @return True if the field exists, false otherwise
     */
    public boolean ExistField(String nr){
        // Works in either mode, and reports a field even when its stored type does not suit the
        // typed getter you plan to call.
        return existsField(nr);
    }
//==============================================================================    
    /**
     * Deletes a field/value pair
     * @param nr Field name
     */
    public void DeleteField(String nr){
        // Ignored in MODE_FREEZE.
        super.deleteField(nr);
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction.
     * @param nr Field name
     * @param value Field value
     */
    public void PutField(String nr, String value){
        // Ignored in MODE_FREEZE. A null name or value makes the underlying Hashtable throw
        // NullPointerException.
        super.putField(nr, value);
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction
     * @param nr Field name
     * @param value Field value
     */
    public void PutFField(String nr, float value){
        // Stored as a Float, so GetIField and GetLField on this field return 0.
        super.putFField(nr, value);
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction
     * @param nr Field name
     * @param value Field value
     */
    public void PutIField(String nr, int value){
        // Stored as an Integer, so GetLField on the same field returns 0, since it accepts only
        // Long or String values.
        super.putIField(nr, value);
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction
     * @param nr Field name
     * @param value Field value
     */
    public void PutLField(String nr, long value){
        super.putLField(nr, value);
    }
//==============================================================================    
    /**
     * Get a field value from a transaction
     * @param nr Field name
     * @return Field value or null if field does not exists
     */
    public String GetField(String nr){
        return super.getField(nr);
    }
//==============================================================================    
    /**
     * Get a field value from a transaction 
     * @param nr Field name
     * @return Field value or 0 if the field does not exists
     */
    public float GetFField(String nr){
        // Decoded fields are Strings and are parsed here. A non-numeric string throws
        // NumberFormatException, and any other stored type gives 0.
        return super.getFField(nr);
    }
//==============================================================================    
    /**
     * Get a field value from a transaction 
     * @param nr Field name
     * @return Field value or 0 if the field does not exists
     */
    public int GetIField(String nr){
        return super.getIField(nr);
    }
//==============================================================================    
    /**
     * Get a field value from a transaction 
     * @param nr Field name
     * @return Field value or 0 if the field does not exists
     */
    public long GetLField(String nr){
        return super.getLField(nr);
    }
//==============================================================================    
    /**
     * This method is used to get a String representation of the transaction. 
     * The default separators are used:
     * <br>Field separator: |
     * <br>Key-Value separator: =
     * <br>Starts with field separator
     * <br>Ends with field separator
     * @return The transaction representation
     */
    public String EncodeMsg(){
        // Field order follows Hashtable key enumeration and is not guaranteed. A value containing
        // "|" does not decode back intact.
        return super.encode();
    }
//==============================================================================    
    /**
     * This method is used to get a String representation of the transaction
     * @param fieldSep Separator to be used between fields
     * @param keyValue Separator to be used between key and value of each field
     * @param start true, it the resulting message must start with the field separator
     * @param end true it the resulting message must end with the field separator
     * @return The transaction representation
     */
    public String EncodeMsg(String fieldSep, String keyValue, boolean start, boolean end){
        return super.encode(fieldSep, keyValue, start, end);
    }
//==============================================================================    
    /**
     * Search a transaction representation for fields and puts the resulting 
     *  field/value pairs in the transaction itself.
     * The default separators are used, as shown in the EncodeMsg method
     * @param str Transaction representation to search in
     * @return The number of fields found
     */
    public int DecodeMsg(String str){
        // In MODE_NOFREEZE the whole contents are replaced. In MODE_FREEZE nothing changes and 0
        // is returned.
        return super.decode(str);
    }
//==============================================================================    
    /**
     * Search a transaction representation for fields and puts the resulting 
     *  field/value pairs in the transaction itself.
     * @param str Transaction representation to search in
     * @param fieldSep Separator to be used between fields
     * @param keyValue Separator to be used between key and value of each field
     * @param skipStart skip starting field separator
     * @param skipEnd skip ending field separator
     * @return The number of fields found
     */
    public int DecodeMsg(String str, String fieldSep, String keyValue, boolean skipStart, boolean skipEnd){
        return super.decode(str, fieldSep, keyValue, skipStart, skipEnd);
    }
//==============================================================================    
    /**
     * Send the transaction as a message to a SUB_Connection
     * @param conn Connection where the transaction must be send to
     * @param timeout Time to wait for the answer
     * @return The number of fields found in the response, or -1 if the timeout 
     *  has expired and no response has been captured, or there is no TCP/IP 
     *  communication
     */
    public int SendTransaction(SUB_Connection conn, int timeout){
        // The response replaces the contents. A timeout of -1 sends without waiting and so always
        // returns -1. A frozen transaction returns 0 for any response.
        return super.send(conn, timeout, 0);
    }
//==============================================================================    
    /**
     * Send the transaction as a message to a SUB_Connection
     * @param conn Connection where the transaction must be send to
     * @param timeout1 Time to wait for the answer (seconds part)
     * @param timeout2 Time to wait for the answer (milliseconds part)
     * @return The number of fields found in the response, or -1 if the timeout 
     *  has expired and no response has been captured, or there is no TCP/IP 
     *  communication
     */
    public int SendTransaction(SUB_Connection conn, int timeout1, int timeout2){
        return super.send(conn, timeout1, timeout2);
    }
//==============================================================================    
    /**
     * Wait for a message from a SUB_Connection and fills the transaction
     *  with the message content
     * @param conn Connection to wait for message
     * @param timeout Time to wait the message
     * @return The number of fields found, or -1 if the timeout has expired, or there 
     *  is no TCP/IP communication 
     */
    public int ReceiveTransaction(SUB_Connection conn, int timeout){
        // Unlike SendTransaction, a negative timeout here simply waits forever.
        return super.receive(conn, timeout);
    }
//==============================================================================    
    /**
     * Wait for a message from a SUB_Connection and fills the transaction
     *  with the message content
     * @param conn Connection to wait for message
     * @param timeout1 Time to wait the message (seconds part)
     * @param timeout2 Time to wait the message (milliseconds part)
     * @return The number of fields found, or -1 if the timeout has expired, or there 
     *  is no TCP/IP communication 
     */
    public int ReceiveTransaction(SUB_Connection conn, int timeout1, int timeout2){
        return super.receive(conn, timeout1, timeout2);
    }
//==============================================================================
    public static String cvsRevision(){
        String s = "$Revision: 1.6 $";
        int i = s.lastIndexOf('$');
        
        return s.substring(11, i);
    }   
}
