package com.lorlara.fallinlove.adapter

/**
 * A user's dynamics page shows the same rows as the home feed.
 */
typealias RecommendAdapter = HomeRecommendAdapter
