package com.cydelor.beautyedit.stat;

public class EventUtil {
}
