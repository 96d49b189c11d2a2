package com.cydelor.store.data;

public class TemplateRepository {
}
