package alb.ionian.dentem.interfaces;

/**
 * Receives an anamnesis type code and the text entered for it.
 */
public interface AddedAnamnesisListener {

    void added(int anamnesisType, String text);
}
