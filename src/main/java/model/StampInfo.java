package model;

public class StampInfo {
    public String mRoot;
}
