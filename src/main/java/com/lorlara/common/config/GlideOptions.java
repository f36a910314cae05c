package com.lorlara.common.config;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The request options of the generated API; GlideRequests wraps the default options in it.
 */
@SuppressWarnings("deprecation")
public final class GlideOptions extends RequestOptions {

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }
}
