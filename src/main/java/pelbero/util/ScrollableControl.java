package pelbero.util;

/**
 * A control that scrolls its content, in form units. The controls name the members differently
 * (scrollVertically or scrollToY, ...): each first name calls the other, which does nothing unless
 * the control overrides one of them.
 */
public interface ScrollableControl {
    default void scrollVertically(int y) { scrollToY(y); }

    default void scrollToY(int y) { }

    default void scrollHorizontally(int x) { scrollToX(x); }

    default void scrollToX(int x) { }

    default int getVerticalOffset() { return getScrollY(); }

    default int getScrollY() { return 0; }

    default int getHorizontalOffset() { return getScrollX(); }

    default int getScrollX() { return 0; }
}
