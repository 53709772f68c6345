package com.prilevel.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {

	public IabException(IabResult r) {
	    this(r, null);
	}

	public IabException(int response, String message) {
	    this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
	    super(r.getMessage(), cause);
	    
	    mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
	    this(new IabResult(response, message), cause);
	}
	
	IabResult mResult;
	
	/** Returns the IAB Result (error) that this exception signals. */
	public IabResult getResult() { return mResult; }
	
}
