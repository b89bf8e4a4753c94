/*
 * Holds one int constant, LAYOUT_MAIN, in a class that cannot be instantiated directly.
 */
package resources.ids;

public abstract class LayoutIds {
public static final int LAYOUT_MAIN=2130903438;
}
