/*
 * One callback, visitSelected, receiving a single boolean named shouldAdd.
 */
package alb.ionian.dentem.interfaces;

public interface VisitsSelectInterface {

    void visitSelected(boolean shouldAdd);
}
