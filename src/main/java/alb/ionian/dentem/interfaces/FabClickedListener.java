/*
 * One parameterless callback, clicked; PreventivesRecyclerFragment implements it to add a row.
 */
package alb.ionian.dentem.interfaces;

public interface FabClickedListener {

    void clicked();
}
