/*
 * Checked exception carrying an integer code and a details string besides its message; the
 * no-argument form leaves code 0 and details null.
 */
package app.http;

public class ApiException extends Exception {

  protected int code; 
  protected String details;  
  
  
  public ApiException() { 
  }  
    
  
  public ApiException(String error, int code, String details) {
    super(error);
    this.code = code;
    this.details = details;
  }
  
  
  public int getCode() {
    return code;
  }  
 
  
  public String getDetails() {
      return details;
  }  
}
