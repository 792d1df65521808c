// Stand-in for the App Inventor runtime: marks a component's block for the host.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
    String description() default "";
}
