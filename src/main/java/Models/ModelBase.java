/*
 * Empty common base type for the model classes; it declares no members.
 */
package Models;

public class ModelBase {
}
