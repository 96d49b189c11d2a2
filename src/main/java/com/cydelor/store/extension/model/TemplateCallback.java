package com.cydelor.store.extension.model;

/** The answer of a template request. */
public interface TemplateCallback<T> {
    void onSuccess(T response);

    void onFailure(String error);
}
