/*
 * Mutable holder for a response string that starts as "" and prints as its text.
 */
package app.model;

public class TextHolder {
  private String text = "";
  
  /**
   * @return the text
   */
  public String getText() {
    return text;
  }
  
  /**
   * @param text the text to set
   */
  public void setText(String text) {
    this.text = text;
  }
  
  @Override
  public String toString() {
    return text;
  }
}
