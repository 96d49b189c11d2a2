package com.cydelor.beautyedit.effect;

public class TeethWhitenEffect {
}
