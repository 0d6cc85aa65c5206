package unnamed;

public abstract interface Listener {
    public abstract void setProgress(int progress);
    public abstract void showMenu(MenuWidget menu);
    public abstract void setState(int state);
}
