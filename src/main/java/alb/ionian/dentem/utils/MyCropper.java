package alb.ionian.dentem.utils;

import android.content.Intent;

/**
 * Image picking for the patient photo: the same gallery-or-camera chooser as Utils.
 */
public class MyCropper {

    public static Intent galleryOrCamera() {
        return Utils.galleryOrCamera();
    }
}
