package com.cydelor.resource;

import android.content.Context;

import java.io.Serializable;

/** The base of downloadable effect resources: the app context and the resource's name. */
public class BaseResource implements Serializable {
    protected transient Context context;
    protected String name;

    public BaseResource(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
