package com.cydelor.slideplayersdk.view

/** The slide player's preview view, as the template editor names it. */
typealias SPSlideView = slide.SlideView
