/*
 * Checked-state callback receiving the FlipCheckBox that changed and its new state.
 */
package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.utils.FlipCheckBox;

public interface OnFlipCheckedChangeListener {
    void onCheckedChanged(FlipCheckBox buttonView, boolean isChecked);
}
