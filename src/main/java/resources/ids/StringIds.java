/*
 * Holds one int constant, STRING_APP_NAME, in a class that cannot be instantiated directly.
 */
package resources.ids;

public abstract class StringIds {
public static final int STRING_APP_NAME=2131099749;
}
