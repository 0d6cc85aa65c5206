package unnamed;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    private RefreshTask(TextUtil textutil) {
        owner = textutil;
    }

    RefreshTask(TextUtil textutil, AccessTag tag) {
        this(textutil);
    }

    /**
     * Each timer firing advances the shared marquee offset before it refreshes the owner.
     */
    public void run() {
        TextUtil.nextMarqueeOffset();
        TextUtil.refreshFromTimer(owner);
    }

    private final TextUtil owner;
}
