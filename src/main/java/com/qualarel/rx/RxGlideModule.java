package com.qualarel.rx;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

// Glide's annotation processor writes GlideApp beside this module.
@GlideModule
public final class RxGlideModule extends AppGlideModule {
}
