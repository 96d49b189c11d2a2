package model;

public class StampFolder {
    public Object mRoot;
    public Object getListUrl() { return null; }
    public Object getStampUrl(StampInfo a) { return null; }
    public String getName() { return null; }
    public void reload() { }
}
