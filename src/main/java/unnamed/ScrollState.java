package unnamed;

/**
 * Ordinal order is idle, touch scroll, fling.
 */
public enum ScrollState
{
	SCROLL_STATE_IDLE, // <p>The view is not scrolling. Note navigating the list using the trackball counts as being in the idle state since these
						// transitions are not animated.</p>
	SCROLL_STATE_TOUCH_SCROLL, // <p>The user is currently touching the screen and scrolling with his finger.</p>
	SCROLL_STATE_FLING
// <p>The user had previously been scrolling using touch and had performed a fling.</p>
}
