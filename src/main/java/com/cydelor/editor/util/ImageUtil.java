package com.cydelor.editor.util;

public class ImageUtil {
}
