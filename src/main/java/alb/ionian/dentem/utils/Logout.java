/*
 * Lazily created singleton that forwards a logout request to one registered listener; logout()
 * does nothing until setListener has supplied one.
 */
package alb.ionian.dentem.utils;

public class Logout {
    private static Logout mInstance;
    private OnLogoutListener mListener;



    public static Logout getInstance() {

        if (mInstance == null)
            mInstance = new Logout();
        return mInstance;
    }

    /**
     * Replaces any earlier listener.
     */
    public void setListener(OnLogoutListener listener) {

        mListener = listener;
    }

    public void logout() {

        if (mListener != null)
            notifyStateChange();
    }

    private void notifyStateChange() {

        mListener.logout();
    }


    public interface OnLogoutListener {

        void logout();
    }
}
