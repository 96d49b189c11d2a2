package com.cydelor.render.param;

/** Stand-in for the render SDK's face points normalised to the picture (not served). */
public class ParamNormalizedFace extends ParamFace {
}
