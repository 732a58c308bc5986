/*
 * Declares no methods, so it is only a type other code can name.
 */
package ralleren.bsd.backseat.interfaces;

public interface ExceptionListener {
}
