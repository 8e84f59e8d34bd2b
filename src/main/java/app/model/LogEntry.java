/*
 * Plain holder for a log message and an extra string, each read and written through its own getter
 * and setter.
 */
package app.model;

public class LogEntry {
  private String message;
  private String extra;
  
  public String getExtra() {
    return extra;
  }
  
  public void setId(int id) { 
  }

  
  public void setExtra(String extra) {
    this.extra = extra;
  }


  public String getMessage() {
    return message;
  }


  public void setMessage(String message) {
    this.message = message;
  }
  
}
