package com.cydelor.beautyedit.makeup;

public class TemplateLoader {
    public void removeDownloading(String a) { }
}
