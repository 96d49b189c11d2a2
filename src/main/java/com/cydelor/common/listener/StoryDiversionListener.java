package com.cydelor.common.listener;

public class StoryDiversionListener {
}
