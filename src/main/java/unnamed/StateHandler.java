package unnamed;

/**
 * The handler AppState keeps for the dialog of the current status state (AppState.setHandler);
 * StateChangeTask clears it with null when a state times out.
 */
public abstract class StateHandler
{
}
