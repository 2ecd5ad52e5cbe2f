/*
 * One callback, update, with no arguments and no return value.
 */
package alb.ionian.dentem.interfaces;

public interface UpdateInterface {

    void update();
}
