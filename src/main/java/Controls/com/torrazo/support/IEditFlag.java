/*
 * Exposes a program-edit flag under several names whose defaults call one another.
 */
package Controls.com.torrazo.support;

/**
 * A control that keeps a flag set while its value is being changed by the program, so that the
 * change events it raises meanwhile are not taken for the user's.
 * <p>
 * Implementors name the flag differently (edit flag, focus flag, highlighted); each one gives one
 * getter and one setter, and the others hand on to them.
 */
public interface IEditFlag {

	/**
	 * The getters run in a ring: getEditFlag, isEditFlag, isFocusFlag, isHighlighted and back to
	 * getEditFlag, and isEditFlagSet enters it at getEditFlag.
	 */
	default boolean isEditFlagSet() {
		return getEditFlag();
	}

	default boolean getEditFlag() {
		return isEditFlag();
	}

	default boolean isEditFlag() {
		return isFocusFlag();
	}

	default boolean isFocusFlag() {
		return isHighlighted();
	}

	default boolean isHighlighted() {
		return getEditFlag();
	}

	/**
	 * The setters run in a ring in the same way: setEditFlag, setFocusFlag, setHighlighted and
	 * back.
	 */
	default void setEditFlag(boolean flag) {
		setFocusFlag(flag);
	}

	default void setFocusFlag(boolean flag) {
		setHighlighted(flag);
	}

	default void setHighlighted(boolean flag) {
		setEditFlag(flag);
	}
}
