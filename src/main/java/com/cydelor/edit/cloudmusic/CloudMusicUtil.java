/*
 * Declares an empty final class with no members or constructor.
 */
package com.cydelor.edit.cloudmusic;

public final class CloudMusicUtil {
}
