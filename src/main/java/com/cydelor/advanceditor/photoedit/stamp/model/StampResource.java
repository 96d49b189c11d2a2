package com.cydelor.advanceditor.photoedit.stamp.model;

public class StampResource {
}
