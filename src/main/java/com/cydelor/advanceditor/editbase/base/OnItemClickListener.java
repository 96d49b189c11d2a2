package com.cydelor.advanceditor.editbase.base;

public interface OnItemClickListener {
}
