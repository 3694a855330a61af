// Stand-in for HoloEverywhere's Application (library not served).
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
