package alb.ionian.dentem.interfaces;

/**
 * updateLayout receives a flag named removed and no other data.
 */
public interface DxVisionImageDeleteInterface {

    void updateLayout(boolean removed);
}
