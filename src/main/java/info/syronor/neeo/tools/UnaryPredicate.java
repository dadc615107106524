/*
 * A single-method test on any object, answering true or false.
 */
package info.syronor.neeo.tools;

interface UnaryPredicate {
	public boolean execute(Object o);
}
