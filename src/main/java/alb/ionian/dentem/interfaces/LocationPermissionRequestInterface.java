/*
 * One callback, enableMyLocation, taking no arguments and returning nothing.
 */
package alb.ionian.dentem.interfaces;

public interface LocationPermissionRequestInterface {

    void enableMyLocation();
}
