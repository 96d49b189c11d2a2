package com.cydelor.store.sticker.server.response;

import java.io.Serializable;

/** A message the sticker server attaches to a sticker (its caption and link). */
public class StickerMessage implements Serializable {
    public String text;
    public String link;
}
