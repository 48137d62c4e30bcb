/* Part of the working replacement for the StandOut floating-window library (see StandOutWindow). */
package wei.mark.standout.constants;

public class StandOutFlags {
    /** The window stays on the screen: a place past an edge puts it against that edge. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1;
    /** A drag on the window's body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    /** The replacement draws no focus indicator, so this flag has nothing to turn off. */
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 2;
}
