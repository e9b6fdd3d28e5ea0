/*
 * Holds the optional left and right header buttons of one page. A null slot means no button, which
 * hasLeft and hasRight report, and clear empties both slots.
 */
package com.midavel.android.fragments;

import android.widget.Button;

public class PageAssociatedButtonSet {
	private Button leftButton;
	private Button rightButton;

	public final boolean hasLeft() {
		return null != this.leftButton;
	}

	public final boolean hasRight() {
		return null != this.rightButton;
	}

	public final Button getLeft() {
		return this.leftButton;
	}

	public final void setLeft(final Button value) {
		this.leftButton = value;
	}

	public final Button getRight() {
		return this.rightButton;
	}

	public final void setRight(final Button value) {
		this.rightButton = value;
	}

	public final void clear() {
		this.rightButton = null;
		this.leftButton = null;
	}
}
