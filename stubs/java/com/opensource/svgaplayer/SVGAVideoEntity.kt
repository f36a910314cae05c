// Stand-in for SVGAPlayer's SVGAVideoEntity: only the timing of an animation (no sprites).
package com.opensource.svgaplayer

class SVGAVideoEntity(val fps: Int, val frames: Int)
