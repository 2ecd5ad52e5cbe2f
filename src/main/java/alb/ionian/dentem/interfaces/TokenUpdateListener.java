/*
 * Two outcomes: onTokenReady passes the token string, onTokenUpdateFailed passes nothing.
 */
package alb.ionian.dentem.interfaces;

public interface TokenUpdateListener {
    void onTokenReady(String token);

    void onTokenUpdateFailed();
}
