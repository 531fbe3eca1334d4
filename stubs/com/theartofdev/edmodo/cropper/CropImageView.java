// Stand-in for the image cropper library's view, which no reachable registry serves: the class alone.
package com.theartofdev.edmodo.cropper;

/**
 * No superclass here; the library's view extends FrameLayout.
 */
public class CropImageView {
}
