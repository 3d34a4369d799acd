/*
 * Stand-in for org.imaginativeworld.whynotimagecarousel.CarouselItem (WhyNotImageCarousel 1.x,
 * root-package API). No registry reachable from this build serves
 * org.imaginativeworld.whynotimagecarousel. One page of an ImageCarousel: the image address.
 */
package org.imaginativeworld.whynotimagecarousel;

public class CarouselItem {
    private final String imageUrl;

    public CarouselItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
