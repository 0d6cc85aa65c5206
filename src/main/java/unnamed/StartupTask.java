package unnamed;

class StartupTask extends Thread {
    
	public synchronized void reset() {
		elapsed = 0;
	}
	
	public void setContactName(String name) {
		this.name = name;
	}
	
    //once 800 ms have elapsed, the contact held in 'name' is opened
    
    private volatile String name = null;
    private volatile int elapsed = 0;
    
    /**
     * Waits in 100 ms steps until 800 ms have passed; reset() during the wait restarts the full
     * delay. An interrupted sleep still counts as 100 ms.
     */
    public void run() {
        
        while (elapsed < 800) { // 0.8 segundos
            try {
                // enter sleep for 100 MSeconds
                sleep(100);
            } catch(Exception e){}

            // increase counter; a reset from another thread is not lost in between
            synchronized (this) {
                elapsed += 100;
            }
        }
        
        //only load name if it is not null
        if (name != null) {
			
            if (!AppController.isKnown(name)) {
                
                launch(name);
                
            } else {
                
                launch(name);
                
            }
        }
    }
    
	/**
	 * Opens with the stored item info when AppState knows the name, otherwise by name alone.
	 */
	private void launch(String name) {
		NamedItem item = AppState.getInstance().findItem(name);
		if (item != null)
			AppController.openWith(name, AppState.getInstance().getItemInfo(name));
		else
			AppController.openByName(name);
	}
    
    StartupTask(TextUtil owner) {}

}
