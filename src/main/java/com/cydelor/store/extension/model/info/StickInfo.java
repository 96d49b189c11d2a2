/*
 * Describes one sticker thumbnail in a package's list: id, title, image URL and version. Title and
 * image URL are URL-decoded on read, and the image URL is then expanded through
 * ShopResourcePackageV2.getTransformedUrl.
 */
package com.cydelor.store.extension.model.info;

import java.io.Serializable;
import java.net.URLDecoder;

public class StickInfo implements Serializable {

    private static final long serialVersionUID = 3103481820587835767L;
    int id;
    String title;
    String imgurl;
    int version;

    public int getId() {
        return id;
    }

    /**
     * There is no null check here, so imgurl must be set before this is called.
     */
    public String getImgurl() {
        return ShopResourcePackageV2.getTransformedUrl(URLDecoder.decode(imgurl));
    }

    public String getTitle() {
        return URLDecoder.decode(title);
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "id = " + id + ", title = " + title + ", imgurl = " + this.imgurl + ", version = " + version;
    }
}
