package com.cydelor.store.extension.model;

public class TemplateCallback {
}
