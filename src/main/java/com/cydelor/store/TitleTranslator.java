package com.cydelor.store;

public class TitleTranslator {
}
