package com.cydelor.store.sticker.server.response;

public class StickerMessage {
}
