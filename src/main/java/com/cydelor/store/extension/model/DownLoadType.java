/*
 * Lists the kinds of download, from a plain file to image, archive and audio formats.
 */
package com.cydelor.store.extension.model;

public enum  DownLoadType {
    FILE, JPG, WEBP, PNG, GIF, ZIP, _7Z, M4A
}
