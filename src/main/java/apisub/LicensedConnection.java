/*
 * Wraps outgoing message bytes and checks incoming ones through native methods loaded when the
 * class initializes. With checking off, both pass data through unchanged. Connection calls
 * getLicensedTrn on each send and isValidTrn on each receive. The first wrapped message starts a
 * new session, and a limit other than -1 starts another one periodically.
 */
package apisub;

/**
 * This class encapsuates license verification of transmissions through
 * a native library
 */
public class LicensedConnection{
	static {
		System.loadLibrary("MACConnection");
	}

  private boolean i_firstTime = true;  
  private boolean i_checkLicense;
  private int i_transmissionCount;
  private int i_transmissionLimit;  
//==============================================================================
  public LicensedConnection()
  {
    // Checking is off and -1 means no transmission limit.
    this( false, -1 );
  }
//==============================================================================
  public LicensedConnection( int trnLimit )
  {
    // Giving a limit turns checking on.
    this( true, trnLimit );
  }
//==============================================================================
  public LicensedConnection( boolean checkLic, int trnLimit )
  {
    i_transmissionLimit = trnLimit;
    i_transmissionCount = 0;
    setCheckLicense( checkLic );
  }
//==============================================================================
  private native byte[] _getLicensedTrn( byte[] trn, boolean newSession );
//==============================================================================
  private native boolean _isValidTrn( byte[] trn );
//==============================================================================
  private native boolean _saveKey();
//==============================================================================
  private native boolean _isKeySaved();
//==============================================================================
  public void setCheckLicense( boolean check )
  {
    i_checkLicense = check;
  }
//==============================================================================
  public byte[] getLicensedTrn( byte[] trn )
  {
  	if( i_checkLicense ){
  	  boolean newSession = false;
      
      if( i_firstTime ){
        newSession = true;
        i_firstTime = false;
      }else{
        if( i_transmissionLimit != -1 )
          if( i_transmissionCount++ >= i_transmissionLimit ){
            newSession = true;
            i_transmissionCount = 0;
          }
      }      
      
    	return _getLicensedTrn( trn, newSession );
  	}else
  		return trn;
  }
//==============================================================================
  public boolean isValidTrn( byte[] trn )
  {
  	if( i_checkLicense ){
    	if( _isValidTrn( trn ) ){
    	  // The key is saved only once, after the first valid message, and a failed save counts as
    	  // invalid.
    	  if( !_isKeySaved() )
    	    return _saveKey();
    	  else
    	    return true;
    	}else
    		return false; 
  	}else
  		return true;
  }
//==============================================================================
  public static String cvsRevision(){
        String s = "$Revision: 1.1 $";
        int i = s.lastIndexOf('$');
        
        // Index 11 skips the "$Revision: " prefix, so this returns "1.1 " with its trailing space.
        return s.substring(11, i);
  }  
}
