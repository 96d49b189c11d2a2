package com.calnonex.component.base.component.static_edit;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

import kotlin.Pair;

/**
 * The set-up of a static template edit: the template (its folder, id, whether its resources are
 * encrypted), the edit view's size and preview scale, the one-pixel container the render
 * components use, the user (id, level, sign key) and how the template's actions run. A Java
 * interface, so that its users may use both the getters and the property form.
 */
public interface IMelleZaConfig {
    Context getContext();

    void setContext(Context value);

    String getSourceRootPath();

    int getPreviewScaleWith();

    void setPreviewScaleWith(int value);

    int getPreviewScaleHeight();

    void setPreviewScaleHeight(int value);

    FrameLayout getOnePixelFrame();

    void setOnePixelFrame(FrameLayout value);

    String getRootPath();

    void setRootPath(String value);

    int getMaskColor();

    void setMaskColor(int value);

    boolean getCanDel();

    void setCanDel(boolean value);

    boolean getCanTouch();

    boolean isDecryt();

    void setDecryt(boolean value);

    String getSignKey();

    void setSignKey(String value);

    int getPackageLevel();

    void setPackageLevel(int value);

    int getUserLevel();

    void setUserLevel(int value);

    boolean isResetStaticRootView();

    void setResetStaticRootView(boolean value);

    int getTCategory();

    void setTCategory(int value);

    boolean isFromMyStory();

    void setFromMyStory(boolean value);

    String getTemplateId();

    void setTemplateId(String value);

    String getUserid();

    void setUserid(String value);

    String getMelleZaStoryPath();

    void setMelleZaStoryPath(String value);

    float getViewWith();

    void setViewWith(float value);

    float getViewHeight();

    void setViewHeight(float value);

    boolean isAutoProcess();

    void setAutoProcess(boolean value);

    List<Pair<String, String>> getResPairs();

    void setResPairs(List<Pair<String, String>> value);

    ProcessMode getProcessMode();

    void setProcessMode(ProcessMode value);

    int getSeqImageLimit();

    void setSeqImageLimit(int value);

}
