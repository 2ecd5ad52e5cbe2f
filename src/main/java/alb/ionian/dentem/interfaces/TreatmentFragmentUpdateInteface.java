package alb.ionian.dentem.interfaces;

/**
 * Reports the type of the treatment list (tab) now shown.
 */
public interface TreatmentFragmentUpdateInteface {

    void treatmentUpdated(int type);
}
