package unnamed;

/**
 * Receives the answer to a dialog, alert or prompt the display manager (AppState) showed for it.
 * Each call passes the id the dialog was shown with.
 */
public interface CommandListener
{
    /** The dialog was accepted (left soft key or fire: OK / Yes). */
    void onDialogAccepted(int id);

    /** The dialog was declined (right soft key: No / Cancel). */
    void onDialogDeclined(int id);

    /** A dialog with a single key was closed with it. */
    void onDialogClosed(int id);

    /** The dialog was left without an answer (back key, or its timer ran out). */
    void onBackPressed(int id);
}
