/* Stand-in for the phone's multimedia extensions (JSR-234): the image processor's resize, crop and rotate effect. */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.amms.control.EffectControl;

/**
 * This stub has only setTargetSize; the JSR-234 interface also sets a source rectangle and reads
 * sizes back.
 */
public interface ImageTransformControl extends EffectControl {

	void setTargetSize(int width, int height, int rotation);
}
