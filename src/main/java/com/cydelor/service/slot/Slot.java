/*
 * Holds one slot record whose text fields are kept URL-encoded as set and decoded on each read.
 * Setters store raw values; the string getters run URLDecoder.decode on every call, while code,
 * flag and version are plain ints. Equality and hashing use the stored encoded strings.
 */
package com.cydelor.service.slot;

import com.cydelor.advanceditor.editbase.util.MultiLangString;

import java.net.URLDecoder;

public class Slot {
    private int code;
    private String title;
    private int flag;
    private String imgurl;
    private String weburl;
    private String description;
    private int version;
    private String country;

    /**
     * Compares all eight fields, with null equal only to null; getClass excludes subclasses.
     * Strings are compared as stored, so "a%20b" and "a+b" are unequal though both decode to "a
     * b".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Slot.class != o.getClass()) return false;

        Slot slot = (Slot) o;

        if (code != slot.code) return false;
        if (flag != slot.flag) return false;
        if (version != slot.version) return false;
        if (title != null ? !title.equals(slot.title) : slot.title != null) return false;
        if (imgurl != null ? !imgurl.equals(slot.imgurl) : slot.imgurl != null) return false;
        if (weburl != null ? !weburl.equals(slot.weburl) : slot.weburl != null) return false;
        if (description != null ? !description.equals(slot.description) : slot.description != null)
            return false;
        return country != null ? country.equals(slot.country) : slot.country == null;

    }

    public int getCode() {
        return code;
    }

    /**
     * Uses the single-argument URLDecoder.decode, which applies the platform default charset; the
     * field must be set first, since decoding null throws.
     */
    public String getCountry() {
        return URLDecoder.decode(country);
    }

    /**
     * Decodes the title, parses it with MultiLangString and takes getDefault; getTitle below takes
     * getLocalized from the same parse.
     */
    public String getDefaultTitle() {
        return new MultiLangString(URLDecoder.decode(title)).getDefault();
    }

    public String getDescription() {
        return URLDecoder.decode(description);
    }

    public int getFlag() {
        return flag;
    }

    public String getImageFileName() {
        String[] segments = getImgurl().split("/");
        return segments[segments.length - 1];
    }

    public String getImgurl() {
        return URLDecoder.decode(imgurl);
    }

    public String getTitle() {
        return new MultiLangString(URLDecoder.decode(title)).getLocalized();
    }

    public int getVersion() {
        return version;
    }

    public String getWeburl() {
        return URLDecoder.decode(weburl);
    }

    /**
     * Mixes the same fields that equals compares, so equal slots hash alike; null strings add 0.
     */
    @Override
    public int hashCode() {
        int result = code;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + flag;
        result = 31 * result + (imgurl != null ? imgurl.hashCode() : 0);
        result = 31 * result + (weburl != null ? weburl.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + version;
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }
}
