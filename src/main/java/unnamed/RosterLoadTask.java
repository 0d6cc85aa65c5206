package unnamed;

/**
 * Creates a controller for each checked account and adds it to the loader, then always shows a
 * result message.
 */
class RosterLoadTask implements Runnable {
	 
    public void run() {
    
        String msgText;

        AccountLoader.setLoading(this.owner,true);

        try {
       
            // Checked flags and accounts share indices, so flag i selects account i.
            boolean[] selected = AccountLoader.getSelector(owner).getChecked();
            for (int i = 0; i < selected.length; i++) {
              
                if (!selected[i]) {
                    continue;
                }
            
                AppController connection = new AppController(AccountLoader.getAccounts(owner)[i].getUsername(),
                		AccountLoader.getAccounts(owner)[i].getPassword(), AccountLoader.getAccounts(owner)[i].getProtocol(), AccountLoader.getAccounts(owner)[i].getServer());
                AccountLoader.addAccount(this.owner,connection);
            }
           
        } catch (Exception e) {
            // A failing account ends the loop; isSecure then reports that not every checked
            // account was added.
        } finally {
        	 // Runs whether or not loading failed: loading ends, and the text is 535 or 536
        	 // depending on isSecure.
        	 AccountLoader.setLoading(this.owner, false);
        	 msgText = AppController.getString(!AccountLoader.isSecure(this.owner) ? (short) 535: (short) 536);
             AccountLoader.getCallback(this.owner).showMessage(3, null, null, msgText, AccountLoader.getTitle());
        }

    }

private final AccountLoader owner;

private RosterLoadTask(AccountLoader owner) {
    this.owner = owner;
}

RosterLoadTask(AccountLoader owner, BaseScreen unused) {
    this(owner);
}


}
