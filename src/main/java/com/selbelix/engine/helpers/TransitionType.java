/*
 * Lists the view-change transitions, including having none.
 */
package com.selbelix.engine.helpers;

public enum TransitionType {

	/**
	 * No Transition.
	 */
	None,

	FadeIn,

	FadeOut,

	MoveIn,

	Push,

	Reveal,

	RevealFromBottom
}
