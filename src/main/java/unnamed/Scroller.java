/*
 * Single callback invoked to activate the screen's message area.
 */
package unnamed;

/**
 * A screen whose message area can be activated by a tap (the chat screen: opens the input).
 */
public interface Scroller
{
    void activate();
}
