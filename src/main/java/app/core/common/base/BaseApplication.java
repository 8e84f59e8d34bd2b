/*
 * Android Application subclass whose initialize method is empty, so calling it does nothing unless
 * a subclass overrides it.
 */
package app.core.common.base;

import android.app.Application;

/**
 * Base of the application class. Subclasses set themselves up in initialize(), called from their
 * onCreate.
 */
public class BaseApplication extends Application {

    public void initialize() {
    }
}
