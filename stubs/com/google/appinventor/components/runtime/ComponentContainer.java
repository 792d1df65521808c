// Stand-in for the App Inventor runtime: what holds a component, and the screen it lies on.
package com.google.appinventor.components.runtime;

public interface ComponentContainer {
    Form $form();
}
