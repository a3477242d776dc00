/*
 * Subclass of Glide's RequestBuilder whose overrides each call the superclass method and narrow
 * the return type to GlideRequestBuilder, so a chain of option calls keeps this type and its extra
 * methods. Most overrides cast the superclass result, while listener and load discard it and
 * return this. The constructor is package-private, so builders are created only by code in this
 * package, which passes in the Glide instance, request manager, result class and context the
 * superclass needs.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.request.BaseRequestOptions;

public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
	
	/**
	 * The arguments go to the superclass unchanged; transcodeClass fixes the result type that
	 * TranscodeType stands for.
	 */
	GlideRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
		
	}
	
	/**
	 * Uses the same cast rule as the overrides, exposed under its own name instead of overriding
	 * autoClone().
	 */
	public GlideRequestBuilder<TranscodeType> copyBuilder() { return (GlideRequestBuilder<TranscodeType>) super.autoClone(); }
	
	/**
	 * Each cast in these overrides works only if the superclass returns a GlideRequestBuilder; any
	 * other returned type would throw ClassCastException at the call.
	 */
	@Override
	public GlideRequestBuilder<TranscodeType> clone() { return (GlideRequestBuilder<TranscodeType>) super.clone(); }
	
	@Override
	public GlideRequestBuilder<TranscodeType> sizeMultiplier(float f) { return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(f); }

	@Override
	public GlideRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) { return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(cacheStrategy); }

	@Override
	public GlideRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority priority) { return (GlideRequestBuilder<TranscodeType>) super.priority(priority); }

	@Override
	public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean b) { return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(b); }

	@Override
	public GlideRequestBuilder<TranscodeType> override(int i, int j) { return (GlideRequestBuilder<TranscodeType>) super.override(i, j); }

	@Override
	public GlideRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key signature) { return (GlideRequestBuilder<TranscodeType>) super.signature(signature); }

	@Override
	public <Y> GlideRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y y) { return (GlideRequestBuilder<TranscodeType>) super.set(option, y); }

	@Override
	public GlideRequestBuilder<TranscodeType> decode(Class<?> aClass) { return (GlideRequestBuilder<TranscodeType>) super.decode(aClass); }

	@Override
	public GlideRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) { return (GlideRequestBuilder<TranscodeType>) super.downsample(strategy); }

	@Override
	public GlideRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) { return (GlideRequestBuilder<TranscodeType>) super.transform(transformation); }

	@Override
	public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) { return (GlideRequestBuilder<TranscodeType>) super.apply(options); }

	@Override
	public GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean b) { return (GlideRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(b); }

	@Override
	public GlideRequestBuilder<TranscodeType> centerCrop() { return (GlideRequestBuilder<TranscodeType>) super.centerCrop(); }

	@Override
	public GlideRequestBuilder<TranscodeType> fitCenter() { return (GlideRequestBuilder<TranscodeType>) super.fitCenter(); }

	@Override
	public GlideRequestBuilder<TranscodeType> circleCrop() { return (GlideRequestBuilder<TranscodeType>) super.circleCrop(); }
	
	/**
	 * The superclass return value is ignored and this is returned, so the caller goes on chaining
	 * on this same builder.
	 */
	@Override
	public GlideRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
		
		super.listener(listener);
		return this;
		
	}
	
	/**
	 * Follows the same pattern as listener: the model is handed to the superclass and this builder
	 * is returned rather than a cast result.
	 */
	@Override
	public GlideRequestBuilder<TranscodeType> load(Object o) {
		
		super.load(o);
		return this;
		
	}

}
