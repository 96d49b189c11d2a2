package com.cydelor.store.home.adapter;

import java.util.List;
import com.cydelor.store.extension.model.TemplateItem;

public class TemplateAdapter {
    public void setData(List<TemplateItem> a) { }
}
