package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.models.v2.Visit;

/**
 * update passes the list position (-1 for a new entry), the Visit and the list type.
 */
public interface NewVisitListener {

    void update(int position, Visit visit,int listType);
}
