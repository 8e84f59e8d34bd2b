package app.model;

public class ServerInfo {
  private String host; 
  private String path; 
  
  public String getPath() {
    return path;
  }
  
  public void setRetries(int i) { 
  }

  
  public void setPath(String path) {
    this.path = path;
  }


  public String getHost() {
    return host;
  }


  public void setHost(String host) {
    this.host = host;
  }
  
}
