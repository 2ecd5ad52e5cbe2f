package alb.ionian.dentem.interfaces;

/**
 * Receives an anamnesis type code and the id string passed with it.
 */
public interface AddedAnamnesisListener {

    void added(int anamnesisType, String id);
}
