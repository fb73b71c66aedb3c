/*
 * Checked exception carrying a text message, which getError also returns.
 */
package ralrozo.soapapi.service;

public class Error extends Exception {
	private String error;
	
	public Error(String _error){
		super(_error);
		this.error=_error;
	}
	
	public String getError(){
		return this.error;
	}

}
