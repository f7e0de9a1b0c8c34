/**
 * The cursor of the overlay's link page, which the main menu puts back to the first entry before
 * it opens the page.
 */
public final class MenuCursor {
    public static int position;
}
