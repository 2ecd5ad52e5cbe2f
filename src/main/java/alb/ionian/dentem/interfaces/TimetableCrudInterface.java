/*
 * One callback, update, receiving a single int type and returning nothing.
 */
package alb.ionian.dentem.interfaces;

public interface TimetableCrudInterface {

    void update(int type);
}
