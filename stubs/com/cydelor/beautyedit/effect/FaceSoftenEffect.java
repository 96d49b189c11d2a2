package com.cydelor.beautyedit.effect;

public class FaceSoftenEffect {
}
