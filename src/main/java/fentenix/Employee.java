/*
 * Empty class with no fields, methods or behaviour of its own.
 */
package fentenix;

public class Employee {
}
