/*
 * Stores seven independent int values, one per single-letter field, set together through the full
 * constructor or one at a time through setters. The empty constructor leaves each at zero.
 */
package alb.ionian.dentem.models;

/**
 * ToothModel is an entity that contains information related to the positioning of tooth lesions on
 * the user's screen.
 */
public class ToothModel {
    /**
     * None of the seven fields has a range check, so any int given to the constructor or a setter
     * is stored unchanged.
     */
    private int M;
    private int O;
    private int I;
    private int D;
    private int B;
    private int L;
    private int V;

    public ToothModel(){}
    public ToothModel(int m, int o, int i, int d, int b, int l, int v) {
        M = m;
        O = o;
        I = i;
        D = d;
        B = b;
        L = l;
        V = v;
    }

    public int getM() {
        return M;
    }

    public void setM(int m) {
        M = m;
    }

    public int getO() {
        return O;
    }

    public void setO(int o) {
        O = o;
    }

    public int getI() {
        return I;
    }

    public void setI(int i) {
        I = i;
    }

    public int getD() {
        return D;
    }

    public void setD(int d) {
        D = d;
    }

    public int getB() {
        return B;
    }

    public void setB(int b) {
        B = b;
    }

    public int getL() {
        return L;
    }

    public void setL(int l) {
        L = l;
    }

    public int getV() {
        return V;
    }

    public void setV(int v) {
        V = v;
    }
}
