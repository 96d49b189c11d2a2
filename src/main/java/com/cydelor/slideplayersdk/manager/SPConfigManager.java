/*
 * Holds the player's playback and save-output settings as plain fields with defaults, and the
 * getters return them directly. The setters for logLevel, loop, playVolume, showWatermark and
 * soundOff also call the inherited notifyConfigChanged, passing the field name as the key. The
 * setters for autoPlay, saveEncodeMode, saveWatermark, targetResolution and targetVolume only
 * store the value and send no change notice. The two test methods send a notice under a key that
 * has no stored field here.
 */
package com.cydelor.slideplayersdk.manager;

import android.graphics.Point;

import com.cydelor.slideplayersdk.config.BaseConfigManager;

import java.io.Serializable;

public final class SPConfigManager extends BaseConfigManager implements Serializable {

    private int logLevel = 8;//日志级别，默认8
    private boolean loop = true;//是否循环，默认true
    private boolean autoPlay = true; //是否自动播放，默认是true
    private boolean soundOff = false; //是否静音模式，默认false
    private boolean showWatermark = false; //是否显示水印，默认false
    private float playVolume = 1; //播放界面背景音音量，默认1
    private boolean saveWatermark = false; //保存产出时是否需要添加水印；默认不加；
    private float targetVolume = 1.0f; //保存产出时合成音频音量大小，默认1
    /**
     * Has no default, so it stays null until setTargetResolution is called, and the getter hands
     * back the stored Point reference itself.
     */
    private Point targetResolution;
    private int saveEncodeMode = 1;    //保存时编码模式，默认1

    public int getLogLevel() {
        return logLevel;
    }

    public float getPlayVolume() {
        return playVolume;
    }

    public int getSaveEncodeMode() {
        return saveEncodeMode;
    }

    public Point getTargetResolution() {
        return targetResolution;
    }

    public float getTargetVolume() {
        return targetVolume;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isSaveWatermark() {
        return saveWatermark;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public boolean isSoundOff() {
        return soundOff;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        // The notice key is a plain string copy of the field name, so renaming the field leaves
        // the key unchanged.
        notifyConfigChanged("logLevel");
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        notifyConfigChanged("loop");
    }

    public void setPlayVolume(float playVolume) {
        this.playVolume = playVolume;
        notifyConfigChanged("playVolume");
    }

    public void setSaveEncodeMode(int saveEncodeMode) {
        // Sends no change notice, unlike setLogLevel or setLoop, so the new mode reaches only code
        // that reads the getter afterwards.
        this.saveEncodeMode = saveEncodeMode;
    }

    public void setSaveWatermark(boolean saveWatermark) {
        this.saveWatermark = saveWatermark;
    }

    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
        notifyConfigChanged("showWatermark");
    }

    public void setSoundOff(boolean soundOff) {
        this.soundOff = soundOff;
        notifyConfigChanged("soundOff");
    }

    public void setTargetResolution(Point targetResolution) {
        this.targetResolution = targetResolution;
    }

    public void setTargetVolume(float targetVolume) {
        this.targetVolume = targetVolume;
    }


    // #C pure debug methods

    /**
     * triggers force breaking HW Decoding, ONLY for testing!
     */
    public void testTriggerForceBreakHWDecode() {
        // Nothing is stored here, so the effect of this call lies entirely with whatever handles
        // this key in the base class's notification path.
        notifyConfigChanged("testTriggerForceBreakHWDecode");
    }

    /**
     * triggers force breaking HW Encoding, ONLY for testing!
     */
    public void testTriggerForceBreakHWEncode() {
        notifyConfigChanged("testTriggerForceBreakHWEncode");
    }

}
