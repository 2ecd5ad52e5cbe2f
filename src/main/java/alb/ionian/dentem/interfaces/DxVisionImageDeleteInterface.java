package alb.ionian.dentem.interfaces;

/**
 * updateLayout receives whether any image is left, and no other data.
 */
public interface DxVisionImageDeleteInterface {

    void updateLayout(boolean hasImages);
}
