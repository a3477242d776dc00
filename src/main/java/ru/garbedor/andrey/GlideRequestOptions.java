package ru.garbedor.andrey;

import android.graphics.Bitmap;

import com.bumptech.glide.r.a_2;

/**
 * These overrides only narrow each return type to GlideRequestOptions, so chained calls keep this
 * type. Each cast holds only while the superclass returns this object or one of the same runtime
 * class.
 */
public final class GlideRequestOptions extends com.bumptech.glide.r.f_2 implements Cloneable {
	
	@Override
	public GlideRequestOptions clone() {
		return (GlideRequestOptions) super.clone();
	}

	@Override
	public GlideRequestOptions a(float f) {
		return (GlideRequestOptions) super.a(f);
	}

	@Override
	public GlideRequestOptions a(com.bumptech.glide.load.o.j cacheStrategy) {
		return (GlideRequestOptions) super.a(cacheStrategy);
	}

	@Override
	public GlideRequestOptions a(com.bumptech.glide.g_2 priority) {
		return (GlideRequestOptions) super.a(priority);
	}

	@Override
	public GlideRequestOptions a(boolean b) {
		return (GlideRequestOptions) super.a(b);
	}

	@Override
	public GlideRequestOptions a(int i, int j) {
		return (GlideRequestOptions) super.a(i, j);
	}

	@Override
	public GlideRequestOptions a(com.bumptech.glide.load.g_2 signature) {
		return (GlideRequestOptions) super.a(signature);
	}

	@Override
	public <Y> GlideRequestOptions a(com.bumptech.glide.load.h_2<Y> option, Y y) {
		return (GlideRequestOptions) super.a(option, y);
	}

	@Override
	public GlideRequestOptions a(Class<?> aClass) {
		return (GlideRequestOptions) super.a(aClass);
	}

	@Override
	public GlideRequestOptions a(com.bumptech.glide.load.q.d.l strategy) {
		return (GlideRequestOptions) super.a(strategy);
	}

	@Override
	public GlideRequestOptions a(com.bumptech.glide.load.m<Bitmap> mBitmap) {
		return (GlideRequestOptions) super.a(mBitmap);
	}

	@Override
	public GlideRequestOptions a(a_2<?> options) {
		return (GlideRequestOptions) super.a(options);
	}

	@Override
	public GlideRequestOptions a() {
		return (GlideRequestOptions) super.a();
	}

	@Override
	public GlideRequestOptions b(boolean b) {
		return (GlideRequestOptions) super.b(b);
	}

	@Override
	public GlideRequestOptions E() {
		// Unlike the other overrides, this discards the superclass result and returns this
		// instance.
		super.E();
		return this;
	}

	@Override
	public GlideRequestOptions F() {
		return (GlideRequestOptions) super.F();
	}

	@Override
	public GlideRequestOptions G() {
		return (GlideRequestOptions) super.G();
	}

	@Override
	public GlideRequestOptions H() {
		return (GlideRequestOptions) super.H();
	}

	
}
