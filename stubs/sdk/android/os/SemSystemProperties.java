/*
 * Stand-in for the vendor framework's system properties, which are not available off the device:
 * a property is read from the Java system properties, and an unset one is "" as on the device.
 */
package android.os;

public class SemSystemProperties {
    public static String get(String key) {
        return System.getProperty(key, "");
    }
}
