/*
 * Bridges Glide to the app's module: Glide creates this class, which builds one ImageLoaderConfig,
 * ignoring the context, and forwards each configuration call to it, and it also supplies the
 * factory that makes request managers of the app's own type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.lorlara.common.config.GlideRequests;
import com.lorlara.common.config.ImageLoaderConfig;

import java.util.Collections;
import java.util.Set;

/**
 * Glide finds the app's module through this class, as the annotation processor would generate it
 * for ImageLoaderConfig (the build runs no processor). Its factory makes every RequestManager a
 * GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The module every call is forwarded to; ImageLoaderConfig overrides none of these calls, so
     * AppGlideModule's own behavior applies.
     */
    private final ImageLoaderConfig appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new ImageLoaderConfig();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * No library module is excluded.
     */
    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    @NonNull
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The GlideRequests constructor serves as the factory, and GlideApp's casts to
        // GlideRequests depend on it.
        return GlideRequests::new;
    }
}
