package com.cydelor.fxeditor;

import com.cydelor.render.param.ParamBase;

/** A render view that keeps effect parameters by key. */
public interface ParamHost {
    int registerParam(int key);

    ParamBase findParam(int key);

    void commitParam(int key);
}
