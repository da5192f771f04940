/*
 * Declares two methods, one void and one boolean query, with no implementation.
 */
package interfaces;

public interface PaymentManager {
    void doOrderComplete();
    boolean isInstalledProvider();
}
