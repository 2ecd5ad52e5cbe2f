package alb.ionian.dentem.interfaces;

/**
 * Single callback whose only input is the create flag.
 */
public interface CreateInvoiceInterface {
    void createInvoice(boolean create);
}
