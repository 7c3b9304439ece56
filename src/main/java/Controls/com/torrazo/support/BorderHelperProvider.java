/*
 * Gives a control's GradientBackground under three names whose defaults call one another in a ring
 * (border helper, support helper, shape drawer, then back); overriding any one of them closes the
 * ring.
 */
package Controls.com.torrazo.support;

/**
 * A control that keeps a {@link GradientBackground} for its background. Implementors name the
 * getter getBorderHelper, getSupportHelper or getShapeDrawer; each gives one and the others hand
 * on to it.
 */
public interface BorderHelperProvider {

	default GradientBackground getBorderHelper() {
		return getSupportHelper();
	}

	default GradientBackground getSupportHelper() {
		return getShapeDrawer();
	}

	default GradientBackground getShapeDrawer() {
		return getBorderHelper();
	}
}
