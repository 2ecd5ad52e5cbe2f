package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.models.v2.Visit;

/**
 * update passes a request code, a Visit and an int treatment id.
 */
public interface NewVisitListener {

    void update(int request, Visit visit,int treatmentId);
}
