/*
 * Binds a hand-drawn control to its layout target and hands that target back.
 */
package Controls.com.torrazo;

/**
 * A control that its host draws by hand: it is bound to the layout target that places it.
 */
public interface LayoutDrawable {

	LayoutTarget getControlPlacement();

	void setLayoutTarget(LayoutTarget target);
}
