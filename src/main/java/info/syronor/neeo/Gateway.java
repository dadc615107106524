/*
 * Declares an empty public class with no fields or methods.
 */
package info.syronor.neeo;

public class Gateway {
}
