/*
 * One callback, update, receiving a single int index.
 */
package alb.ionian.dentem.interfaces;

public interface UpdatePositionInterface {
    void update(int index);
}
