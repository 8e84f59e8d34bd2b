package app.events;

public interface StaticInit {

  public static final boolean initialized = begin();


  public static boolean begin() {
    new StaticInit() {};

    return true;
  }
}
