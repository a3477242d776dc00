/*
 * Options, components and the manifest-parsing choice all pass straight through to one
 * MyAppGlideModule. Only the set of excluded modules and the request manager factory are answered
 * here, and that factory makes every request manager Glide creates an ImageRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import ru.garbedor.andrey.ImageRequestManager;
import ru.garbedor.andrey.MyAppGlideModule;

/**
 * What Glide's annotation processor would generate for MyAppGlideModule: Glide loads this class by
 * name, hands the app's module its options and components, and builds ImageRequestManager.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The single module that every hook delegates to, created together with this class.
     */
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    /**
     * The context is not kept, because the field initialiser has already built the module.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no other module class is left out.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                // Glide's own arguments are passed on unchanged, so the subclass gets everything a
                // plain RequestManager would.
                return new ImageRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
