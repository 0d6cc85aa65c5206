/*
 * Holds the candidate accounts shown on the accounts screen and runs at most one background load
 * of the checked ones at a time. load marks the loader busy, resets the count and starts a
 * RosterLoadTask. The static package methods expose the candidates, the check list, the busy flag
 * and the add step to package code. isSecure judges the result by comparing how many accounts were
 * added with how many rows are checked.
 */
package unnamed;

/**
 * Adds other accounts picked on the accounts screen. The screen lists candidate accounts in a
 * check list (the selector, one row per candidate, in the same order); load() adds every checked
 * candidate in a RosterLoadTask, which then reports the result in a dialog on the screen.
 */
public class AccountLoader
{
    /**
     * A candidate account: the values an account record is created from.
     */
    public static class Account
    {
        /**
         * The candidate keeps its own references to the record's values, so later reassignment of
         * the record's fields does not reach it.
         */
        private final String  username;
        private final String  password;
        private final String  protocol;
        private final boolean server;

        Account(AppController record)
        {
            username = record.username;
            password = record.password;
            protocol = record.resource;
            server = record.remember;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }

        /**
         * The record's third value (its resource).
         */
        public String getProtocol()
        {
            return protocol;
        }

        /**
         * The record's fourth value (its remember flag).
         */
        public boolean getServer()
        {
            return server;
        }
    }

    private final ListScreen    screen;
    private final SelectionList selector;
    private final Account[]     accounts;
    /**
     * Counts the accounts added in the current load; load resets it and addAccount raises it.
     */
    private int                 addedCount;
    /**
     * Set under the loader's lock by load and cleared through setLoading, which takes the same
     * lock; while set, further load calls return at once.
     */
    private boolean             loading;

    /**
     * @param screen     the accounts screen, which receives the result dialog
     * @param selector   its check list, row i for candidates[i]
     * @param candidates the accounts offered for adding
     */
    public AccountLoader(ListScreen screen, SelectionList selector, AppController[] candidates)
    {
        this.screen = screen;
        this.selector = selector;
        accounts = new Account[candidates.length];
        for (int i = 0; i < candidates.length; i++)
        {
            accounts[i] = new Account(candidates[i]);
        }
    }

    /**
     * Adds the checked candidates in the background, unless an earlier load is still running.
     */
    public synchronized void load()
    {
        if (loading)
        {
            return;
        }
        loading = true;
        addedCount = 0;
        new Thread(new RosterLoadTask(this, null)).start();
    }

    /**
     * Shows a result dialog of the given type on the accounts screen.
     */
    public void showMessage(int type, Object icon, Object unused, String text, Object title)
    {
        // showDialog takes the title before the text, so the two are passed in swapped order. The
        // third argument is not passed on.
        AppState.getInstance().showDialog(type, icon, title, text, screen);
    }

    static Account[] getAccounts(AccountLoader loader)
    {
        return loader.accounts;
    }

    static void setLoading(AccountLoader loader, boolean loading)
    {
        synchronized (loader)
        {
            loader.loading = loading;
        }
    }

    /**
     * Keeps the account among the other accounts and registers it with its community's
     * transport, which then brings the account's contacts to the roster.
     */
    static void addAccount(AccountLoader loader, AppController account)
    {
        AppController.addAccount(account);
        // The answer is for no screen (RosterLoadTask shows the result), so no screen left as
        // listener gets it.
        AppController.getConnection().setResponseListener(null);
        // The transport's jid puts the account's resource in front of the server domain: resource
        // "gtalk" with domain "example.com" gives "gtalk.example.com".
        AppController.getConnection().sendRegistration(account.resource + "." + AppController.getServerDomain(),
                account.username, account.password);
        // Counted as soon as the registration is sent, whatever the transport answers.
        loader.addedCount++;
    }

    static AccountLoader getCallback(AccountLoader loader)
    {
        return loader;
    }

    static SelectionList getSelector(AccountLoader loader)
    {
        return loader.selector;
    }

    /**
     * Every checked account was added.
     */
    static boolean isSecure(AccountLoader loader)
    {
        // Two rows checked and two accounts added gives true. Nothing checked gives false, because
        // at least one account must have been added.
        return loader.addedCount > 0 && loader.addedCount == loader.selector.getCheckedCount();
    }

    /**
     * The title of the result dialog: the accounts entry's label.
     */
    static String getTitle()
    {
        return AppController.getString((short) 49);
    }
}
