/*
 * Stand-in for Android-PullToRefresh's ILoadingLayout (com.handmark.pulltorefresh.library), as far
 * as the app calls it: the label setter of a loading indicator.
 */
package com.handmark.pulltorefresh.library;

/**
 * Only the pull label can be set here; the library's interface also has setters for the release
 * and refreshing labels, among others.
 */
public interface ILoadingLayout {

	/** Text shown while the user pulls but has not yet pulled far enough to refresh. */
	void setPullLabel(CharSequence pullLabel);
}
