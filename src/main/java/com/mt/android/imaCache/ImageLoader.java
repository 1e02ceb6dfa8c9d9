package com.mt.android.imaCache;

/**
 * Anseylodar creates one but calls nothing on it; images are loaded by PortraitLodar.
 */
public class ImageLoader {
}
