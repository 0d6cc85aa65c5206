/*
 * Loads the stored accounts on a thread of its own, then swaps the wait dialog for the accounts
 * screen that lists them.
 */
package unnamed;

/**
 * Runs when the user, having no other accounts yet, accepted to add one (main menu entry 9,
 * dialog 369): while the wait dialog shows, it reads the other accounts from the store again and
 * then opens the accounts screen with them (none when still none), where accounts are added.
 */
public class BlockTask implements Runnable
{
    private final MainScreen owner;

    public BlockTask(MainScreen owner)
    {
        this.owner = owner;
    }

    public void execute()
    {
        new Thread(this).start();
    }

    public void run()
    {
        AppController[] accounts = AppController.getAccounts();
        // A null from the store becomes an empty array, so the accounts screen gets zero accounts
        // rather than null.
        if (accounts == null)
        {
            accounts = new AppController[0];
        }
        // The dialog closes before the accounts screen opens, so it does not stay above it.
        owner.display.closeDialog();
        owner.display.openAccounts(8, accounts);
    }
}
