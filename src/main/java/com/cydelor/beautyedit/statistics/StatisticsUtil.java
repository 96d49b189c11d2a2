package com.cydelor.beautyedit.statistics;

public class StatisticsUtil {
}
