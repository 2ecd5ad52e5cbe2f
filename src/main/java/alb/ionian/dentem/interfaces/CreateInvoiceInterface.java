package alb.ionian.dentem.interfaces;

/**
 * Single callback whose only input is the withoutInvoice flag.
 */
public interface CreateInvoiceInterface {
    void createInvoice(boolean withoutInvoice);
}
