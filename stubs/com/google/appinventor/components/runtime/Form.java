// Stand-in for the App Inventor runtime: a screen, which is its own container and receives the
// events of its components, as the app's blocks do, by overriding dispatchEvent.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }

    public void dispatchEvent(Object component, String eventName, Object... args) {
    }
}
