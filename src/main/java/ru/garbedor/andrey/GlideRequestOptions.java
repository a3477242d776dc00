/*
 * Subclass of Glide's RequestOptions that overrides builder methods only to call the superclass
 * and cast the result to GlideRequestOptions, so a chain of option calls keeps this type. Among
 * the overrides, lock alone returns this instead of a cast result. Cloning, locking and option
 * storage are all done by the superclass.
 */
package ru.garbedor.andrey;

import android.graphics.Bitmap;

import com.bumptech.glide.request.BaseRequestOptions;

public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
	
	@Override
	public GlideRequestOptions clone() {
		// The cast holds only while the superclass clone returns an object of this class;
		// otherwise it throws ClassCastException.
		return (GlideRequestOptions) super.clone();
	}

	@Override
	public GlideRequestOptions sizeMultiplier(float f) {
		return (GlideRequestOptions) super.sizeMultiplier(f);
	}

	@Override
	public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) {
		return (GlideRequestOptions) super.diskCacheStrategy(cacheStrategy);
	}

	@Override
	public GlideRequestOptions priority(com.bumptech.glide.Priority priority) {
		return (GlideRequestOptions) super.priority(priority);
	}

	@Override
	public GlideRequestOptions skipMemoryCache(boolean b) {
		return (GlideRequestOptions) super.skipMemoryCache(b);
	}

	@Override
	public GlideRequestOptions override(int i, int j) {
		return (GlideRequestOptions) super.override(i, j);
	}

	@Override
	public GlideRequestOptions signature(com.bumptech.glide.load.Key signature) {
		return (GlideRequestOptions) super.signature(signature);
	}

	@Override
	public <Y> GlideRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y y) {
		return (GlideRequestOptions) super.set(option, y);
	}

	@Override
	public GlideRequestOptions decode(Class<?> aClass) {
		return (GlideRequestOptions) super.decode(aClass);
	}

	@Override
	public GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
		return (GlideRequestOptions) super.downsample(strategy);
	}

	@Override
	public GlideRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
		return (GlideRequestOptions) super.transform(transformation);
	}

	@Override
	public GlideRequestOptions apply(BaseRequestOptions<?> options) {
		return (GlideRequestOptions) super.apply(options);
	}

	/**
	 * Only the return type changes here; whether a copy is made is decided by the superclass.
	 */
	@Override
	public GlideRequestOptions autoClone() {
		return (GlideRequestOptions) super.autoClone();
	}

	@Override
	public GlideRequestOptions onlyRetrieveFromCache(boolean b) {
		return (GlideRequestOptions) super.onlyRetrieveFromCache(b);
	}

	/**
	 * The superclass call does the locking; returning this gives back the same options object, now
	 * locked.
	 */
	@Override
	public GlideRequestOptions lock() {
		super.lock();
		return this;
	}

	@Override
	public GlideRequestOptions centerCrop() {
		return (GlideRequestOptions) super.centerCrop();
	}

	@Override
	public GlideRequestOptions fitCenter() {
		return (GlideRequestOptions) super.fitCenter();
	}

	@Override
	public GlideRequestOptions circleCrop() {
		return (GlideRequestOptions) super.circleCrop();
	}

	
}
