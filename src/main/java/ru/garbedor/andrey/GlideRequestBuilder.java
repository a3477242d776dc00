package ru.garbedor.andrey;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.r.a_2;

/**
 * Follows the same pattern as GlideRequestOptions. Each override narrows the return type so
 * chaining keeps GlideRequestBuilder, and each cast holds only while the superclass returns an
 * object of this runtime class.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.j<TranscodeType> implements Cloneable {
	
	/**
	 * The constructor is package-private, so instances are created only from within this package.
	 */
	GlideRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.k requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
		
	}
	
	/**
	 * Uses the same cast rule as the overrides, exposed under its own name instead of overriding
	 * b().
	 */
	public GlideRequestBuilder<TranscodeType> copyBuilder() { return (GlideRequestBuilder<TranscodeType>) super.b(); }
	
	@Override
	public GlideRequestBuilder<TranscodeType> clone() { return (GlideRequestBuilder<TranscodeType>) super.clone(); }
	
	@Override
	public GlideRequestBuilder<TranscodeType> a(float f) { return (GlideRequestBuilder<TranscodeType>) super.a(f); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.o.j cacheStrategy) { return (GlideRequestBuilder<TranscodeType>) super.a(cacheStrategy); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.g_2 priority) { return (GlideRequestBuilder<TranscodeType>) super.a(priority); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(boolean b) { return (GlideRequestBuilder<TranscodeType>) super.a(b); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(int i, int j) { return (GlideRequestBuilder<TranscodeType>) super.a(i, j); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.g_2 signature) { return (GlideRequestBuilder<TranscodeType>) super.a(signature); }

	@Override
	public <Y> GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.h_2<Y> option, Y y) { return (GlideRequestBuilder<TranscodeType>) super.a(option, y); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(Class<?> aClass) { return (GlideRequestBuilder<TranscodeType>) super.a(aClass); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.q.d.l strategy) { return (GlideRequestBuilder<TranscodeType>) super.a(strategy); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.m<Bitmap> m) { return (GlideRequestBuilder<TranscodeType>) super.a(m); }

	@Override
	public GlideRequestBuilder<TranscodeType> a(a_2<?> options) { return (GlideRequestBuilder<TranscodeType>) super.a(options); }

	@Override
	public GlideRequestBuilder<TranscodeType> b(boolean b) { return (GlideRequestBuilder<TranscodeType>) super.b(b); }

	@Override
	public GlideRequestBuilder<TranscodeType> F() { return (GlideRequestBuilder<TranscodeType>) super.F(); }

	@Override
	public GlideRequestBuilder<TranscodeType> G() { return (GlideRequestBuilder<TranscodeType>) super.G(); }

	@Override
	public GlideRequestBuilder<TranscodeType> H() { return (GlideRequestBuilder<TranscodeType>) super.H(); }
	
	@Override
	public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.r.e_2<TranscodeType> listener) {
		
		// The superclass result is ignored, so callers always get this same builder back.
		super.a(listener);
		return this;
		
	}
	
	@Override
	public GlideRequestBuilder<TranscodeType> a(Object o) {
		
		// As above, the superclass result is ignored and this builder is returned.
		super.a(o);
		return this;
		
	}

}
