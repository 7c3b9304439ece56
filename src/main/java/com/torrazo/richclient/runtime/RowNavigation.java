/*
 * Holds the small enums that task navigation passes around: flow mode and direction, row
 * navigation mode, move direction and refresh mode. FlowMode and NavigationMode share constant
 * names but are separate types, so one cannot stand in for the other.
 */
package com.torrazo.richclient.runtime;

/**
 * The kinds that record navigation works with: the flow mode and direction
 * of a task, the navigation mode between rows, the direction of a row move
 * and how a task refreshes after it.
 */
public class RowNavigation {
	/** how the flow of a task runs: not at all, step by step or fast */
	public enum FlowMode {
		NONE, STEP, FAST
	}

	/** the direction of the flow through the controls and records */
	public enum FlowDirection {
		NONE, FORE, BACK
	}

	/** how the task moves between rows */
	public enum NavigationMode {
		NONE, STEP, FAST
	}

	/** the direction of a row move */
	public enum Direction {
		FORE, BACK
	}

	/** what a task does after a move: the first refresh, a refresh, or only setting the focus */
	public enum RefreshMode {
		FIRST_TIME, REFRESH, SET_FOCUS
	}

	/**
	 * The private constructor means only the nested enums are ever used, never an instance of this
	 * class.
	 */
	private RowNavigation() {
	}
}
