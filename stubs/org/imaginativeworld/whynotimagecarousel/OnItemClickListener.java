/*
 * Stand-in for org.imaginativeworld.whynotimagecarousel.OnItemClickListener (WhyNotImageCarousel
 * 1.x). No registry reachable from this build serves org.imaginativeworld.whynotimagecarousel.
 * ImageCarousel reports a tap / long press on a page with the page's position in the carousel's
 * data and its item.
 */
package org.imaginativeworld.whynotimagecarousel;

public interface OnItemClickListener {
    void onClick(int position, CarouselItem carouselItem);

    void onLongClick(int position, CarouselItem carouselItem);
}
