package apisub;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class encapsuates a transaction (a group of fields identified by 
 * a code).
 *
 */
public class Transaction extends Hashtable{

  /**
   * Any mode other than MODE_NOFREEZE behaves as frozen, because the checks compare only against
   * MODE_NOFREEZE.
   */
  public static final int MODE_NOFREEZE = 0;
  public static final int MODE_FREEZE = 1;
//==============================================================================    
    private int i_mode;
//==============================================================================    
    public Transaction(){
        this(MODE_NOFREEZE);
    }
//==============================================================================    
    /**
     * Creates a transaction class instance. This class helps the programmer
     * manipulate financial transactions
     * @param mode 
     * <ul>
     *  <li><em>Transaction.MODE_NOFREEZE</em>: The transaction contents can 
     *   be modified by the put and delete methods
     *  <li><em>Transaction.MODE_FREEZE</em>: The transaction contents are 
     *   frozen, and the put, delete and decode methods are ignored 
     *   (decode then returns 0)
     * </ul>
     */
    public Transaction(int mode){
        i_mode = mode;
    }
//==============================================================================    
    /**
     * Clear the contents of the transaction
     */
    public void clearMsg(){
    	  // Does not check the mode, so it clears frozen transactions too.
    	  clear(); 
    }
//==============================================================================    
    /**
     *
     * Check if a specific field exists
     * @param nr Field name
     * @return True if the field exists, false otherwise
     */
    public boolean existsField(String nr){
        return containsKey(nr);
    }
//==============================================================================    
    /**
     * Deletes a field/value pair
     * @param nr Field name
     */
    public void deleteField(String nr){
        // Silently ignored unless the mode is MODE_NOFREEZE.
        if(i_mode==MODE_NOFREEZE){
            remove(nr);
        }
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction.
     * @param nr Field name
     * @param value Field value
     */
    public void putField(String nr, String value){
        if(i_mode==MODE_NOFREEZE){
            // Hashtable rejects null keys and values with NullPointerException.
            put(nr, value);
        }
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction
     * @param nr Field name
     * @param value Field value
     */
    public void putFField(String nr, float value){
        if(i_mode==MODE_NOFREEZE){
	        // The boxed type decides which typed getter can read the value back: getFField reads
	        // this Float, while getIField and getLField return 0 for it.
	        put(nr, new Float(value));
	    }
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction
     * @param nr Field name
     * @param value Field value
     */
    public void putIField(String nr, int value){
        if(i_mode==MODE_NOFREEZE){
	        put(nr, new Integer(value));
	    }
    }
//==============================================================================    
    /**
     * Put a field/value pair inside of the transaction
     * @param nr Field name
     * @param value Field value
     */
    public void putLField(String nr, long value){
        if(i_mode==MODE_NOFREEZE){
	        put(nr, new Long(value));
	    }
    }
//==============================================================================    
    /**
     * Get a field value from a transaction
     * @param nr Field name
     * @return Field value or null if field does not exists
     */
    public String getField(String nr){
        Object o = get(nr);
        
        if(o ==null){
            return null;
        }
        // Works for any stored type, so an Integer 42 comes back as "42".
        return o.toString();
    }
//==============================================================================    
    /**
     * Get a field value from a transaction 
     * @param nr Field name
     * @return Field value or 0 if the field does not exists
     */
    public float getFField(String nr){
        float r = 0;
        Object o = get(nr);
        if(o!=null){
            // Accepts only a Float or a String. A String that is not a number throws
            // NumberFormatException, and any other type yields 0.
            if(o instanceof Float){
            	r = ((Float)o).floatValue();
           	}else if (o instanceof String){
           		r = Float.parseFloat((String)o);
           	}
        }
        return r;
    }
//==============================================================================    
    /**
     * Get a field value from a transaction 
     * @param nr Field name
     * @return Field value or 0 if the field does not exists
     */
    public int getIField(String nr){
        int r = 0;
        Object o = get(nr);
        if(o!=null){
            if(o instanceof Integer){
            	r = ((Integer)o).intValue();
           	}else if (o instanceof String){
           		// Decoded values are Strings, so this is the path after decode. Here "12.5" throws
           		// NumberFormatException.
           		r = Integer.parseInt((String)o);
           	}
        }
        return r;
    }
//==============================================================================    
    /**
     * Get a field value from a transaction 
     * @param nr Field name
     * @return Field value or 0 if the field does not exists
     */
    public long getLField(String nr){
        long r = 0;
        Object o = get(nr);
        if(o!=null){
            if(o instanceof Long){
            	r = ((Long)o).longValue();
           	}else if (o instanceof String){
           		r = Long.parseLong((String)o);
           	}
        }
        return r;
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
    public String encode(){
        return encode("|", "=", true, true);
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
    public String encode(String fieldSep, String keyValue, boolean start, boolean end){
        String str = "";
        
        if(start){
            str += fieldSep;
        }
        // Keys are cast to String, so anything put through the inherited Hashtable methods must
        // use String keys. Order is Hashtable enumeration order, not insertion order.
        for(Enumeration e = keys() ; e.hasMoreElements() ;) {
            String s = (String)e.nextElement();
            // Separators inside keys or values are written without escaping.
            str += s + keyValue + get(s).toString() + fieldSep;
        }
        // With fields a=1 and b=2 and the defaults, the result is "|a=1|b=2|", in either order.
        // For an empty transaction with start true and end false, the lone separator is stripped
        // and "" results.
        if(!end && str.endsWith(fieldSep)){
            str =  str.substring(0, str.length()-fieldSep.length());
        }
        return str;
    }
//==============================================================================    
    /**
     * Search a transaction representation for fields and puts the resulting 
     *  field/value pairs in the transaction itself.
     * The default separators are used, as shown in the encode method
     * @param str Transaction representation to search in
     * @return The number of fields found
     */
    public int decode(String str){
        // Mirrors the defaults of encode(), so encode() output decodes back to the same fields as
        // long as no key contains "=" and no value contains "|".
        return decode(str, "|", "=", true, true);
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
    public int decode(String str, String fieldSep, String keyValue, boolean skipStart, boolean skipEnd){
        int fieldSepLen = fieldSep.length();
        int keyValueLen = keyValue.length();
        String key = "";
        String value = "";
        int fields = 0;
        // A frozen transaction is left untouched and 0 is returned, even for an empty str.
        if(i_mode!=MODE_NOFREEZE){
            return fields;
        }
        // Decoding replaces rather than merges: earlier fields are discarded before parsing.
        clear();
            
        // A null str throws NullPointerException here, after the contents have already been
        // cleared.
        str = str.trim();
        // At most one leading and one trailing separator are removed.
        if (skipStart && str.indexOf(fieldSep)==0){
            str = str.substring(fieldSepLen);
        }
        if(skipEnd){
            int i = str.lastIndexOf(fieldSep);
            if (i!= -1 && i==str.length()-fieldSepLen){
                str = str.substring(0, i);
            }
        }
        // Example: "|a=1|b=x=y|c|" gives a="1" and b="x=y" and returns 2. Tokens without the
        // key-value separator, such as "c" or the empty token in "||", are skipped and not
        // counted.
        while(str.length()>0){
            int i = str.indexOf(fieldSep);
            String token;
            if(i==-1){
                token = str;
                str = "";
            }else{
                token =  str.substring(0, i);
                str =  str.substring(i+fieldSepLen);
            }
            i = token.indexOf(keyValue);
            if(i!= -1){
                key = token.substring(0, i);
                value = token.substring(i+keyValueLen);
                // A repeated key overwrites the earlier value but is counted again, so the result
                // can exceed size().
                putField(key, value);
                fields++;
            }
        }
        return fields;
    }
//==============================================================================    
    /**
     * Send the transaction as a message to a Connection
     * @param conn Connection where the transaction must be send to
     * @param timeout Time to wait for the answer
     * @return The number of fields found in the response, or -1 if the timeout 
     *  has expired and no response has been captured, or there is no TCP/IP 
     *  communication
     */
    public int send(Connection conn, int timeout){
        return send(conn, timeout, 0);
    }
//==============================================================================    
    /**
     * Send the transaction as a message to a Connection
     * @param conn Connection where the transaction must be send to
     * @param timeout1 Time to wait for the answer (seconds part)
     * @param timeout2 Time to wait for the answer (milliseconds part)
     * @return The number of fields found in the response, or -1 if the timeout 
     *  has expired and no response has been captured, or there is no TCP/IP 
     *  communication
     */
    public int send(Connection conn, int timeout1, int timeout2){
        int fields = -1;
        // A response, if any, replaces the contents through decode. A timeout1 of -1 sends without
        // waiting, so -1 is returned even when the send succeeds.
        String response = conn.sendMsg(encode(), timeout1, timeout2);
        
        if (response!=null){
            fields = decode(response);
        }
        return fields;
    }
//==============================================================================    
    /**
     * Wait for a message from a Connection and fills the transaction
     *  with the message content
     * @param conn Connection to wait for message
     * @param timeout Time to wait the message
     * @return The number of fields found, or -1 if the timeout has expired, or there 
     *  is no TCP/IP communication 
     */
    public int receive(Connection conn, int timeout){
        return receive(conn, timeout, 0);
    }
//==============================================================================    
    /**
     * Wait for a message from a Connection and fills the transaction
     *  with the message content
     * @param conn Connection to wait for message
     * @param timeout1 Time to wait the message (seconds part)
     * @param timeout2 Time to wait the message (milliseconds part)
     * @return The number of fields found, or -1 if the timeout has expired, or there 
     *  is no TCP/IP communication 
     */
    public int receive(Connection conn, int timeout1, int timeout2){
        int fields = -1;
        // A zero or negative timeout waits forever here; -1 has no special meaning when receiving.
        String msg = conn.receiveMsg(timeout1, timeout2);
        if (msg!=null){
            fields = decode(msg);
        }
        return fields;
    }
//==============================================================================
  public static String cvsRevision(){
        String s = "$Revision: 1.4 $";
        int i = s.lastIndexOf('$');
        
        return s.substring(11, i);
  }  
}
