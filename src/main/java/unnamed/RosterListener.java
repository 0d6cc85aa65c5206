package unnamed;

/**
 * Marks a connection tester as a listener of the roster it connects for; the roster itself
 * reaches the screens through RosterItemHandler.
 */
public interface RosterListener
{
}
