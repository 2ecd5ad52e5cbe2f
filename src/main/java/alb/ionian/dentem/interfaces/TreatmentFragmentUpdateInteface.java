package alb.ionian.dentem.interfaces;

/**
 * Reports an int treatment id, whereas NetworkInterface takes treatment ids as strings.
 */
public interface TreatmentFragmentUpdateInteface {

    void treatmentUpdated(int treatmentId);
}
