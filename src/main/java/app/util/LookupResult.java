/*
 * Holds a lookup's text result and whether anything was found.
 */
package app.util;

public class LookupResult {
    public String text = ""; // text result
    public boolean found = false;
}
