/* Stand-in for the phone's multimedia extensions (JSR-234): a control of an effect a processor applies. */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * This stub has only these two setters; the JSR-234 interface also has their getters and scope and
 * preset methods.
 */
public interface EffectControl extends Control {

	void setEnabled(boolean enable);

	void setEnforced(boolean enforced);
}
